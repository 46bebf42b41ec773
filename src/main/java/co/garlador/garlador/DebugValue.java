package co.garlador.garlador;

/**
 * A structured value recorded on a debug action; unlike addObject's text it is kept as the object
 * and serialized with the action.
 */
interface DebugValue {
}
