package oracle.ias.cache;

/**
 * An object sent between nodes with its type; a disk object travels as the name of its file.
 */
class UpdateMessage {
    /**
     * Tells how updateObj is to be read; for a disk object, it is read as a file name.
     */
    long objectType;
    Object updateObj;
}
