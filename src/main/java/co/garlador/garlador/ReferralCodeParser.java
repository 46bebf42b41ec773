package co.garlador.garlador;

/**
 * Turns a long referral code (eight-character user id plus share id) into a ReferralCode.
 */
interface ReferralCodeParser {
    ReferralCode parseReferralCode(String longCode);
}
