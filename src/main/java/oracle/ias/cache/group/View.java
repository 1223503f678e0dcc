package oracle.ias.cache.group;

import java.util.Vector;

/**
 * The members of a group as one view of it, numbered by the view id.
 */
class View {
    private final int vid;
    private final Vector members;

    View(int vid, Vector members) {
        this.vid = vid;
        // Kept as given, not copied, so later changes to the vector show in this view.
        this.members = members;
    }

    int getVid() {
        return vid;
    }

    int size() {
        return members.size();
    }

    Vector getMembers() {
        return members;
    }
}
