package co.garlador.garlador;

import java.util.List;

/**
 * Hears of shares the backend accepted.
 */
interface SubmitListener {
    void onSharesSubmitted(List<Share> shares);
}
