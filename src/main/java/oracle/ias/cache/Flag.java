package oracle.ias.cache;

/**
 * The load lock of a slot.
 */
class Flag {
}
