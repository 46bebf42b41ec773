package co.garlador.garlador;

/**
 * Outcome of sending one frame to the MP4 encoder.
 */
enum StepResult {
    COMPLETE,
    INCOMPLETE,
    ERROR
}
