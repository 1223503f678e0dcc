package oracle.ias.cache;

/**
 * What every node of a declared cache tree has: a name and the attributes it is defined with.
 */
class CacheCommonDeclaration {
    Object name_;
    Attributes attributes_;

    Attributes getAttributes() {
        return attributes_;
    }

    /**
     * Returns n spaces, or none when n is zero or negative.
     */
    static String spacePad(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++)
            sb.append(' ');
        return sb.toString();
    }
}
