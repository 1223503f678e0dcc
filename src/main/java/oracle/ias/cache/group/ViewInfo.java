package oracle.ias.cache.group;

/**
 * A group's current view and this member's place in it.
 */
class ViewInfo {
    final View view;
    private final int myIndex;

    ViewInfo(View view) {
        this.view = view;
        // -1 when this member's address is not among the view's members.
        myIndex = view.getMembers().indexOf(Transport.getLocalAddress());
    }

    int getMyIndex() {
        return myIndex;
    }
}
