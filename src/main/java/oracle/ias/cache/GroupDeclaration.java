/*
 * Declares a tree of cache groups: each node defines its own group, in the named parent if one is
 * given, then declares its subgroups and then its objects with its own name as their parent,
 * recursing depth-first. toString(level) renders the same tree, padding each nesting step by three
 * more levels.
 */
package oracle.ias.cache;

import java.util.Vector;

class GroupDeclaration extends CacheCommonDeclaration {
    Vector groupDeclarations_     = new Vector();
    Vector objectDeclarations_   = new Vector();

    Vector getGroupDeclarations() {
        return groupDeclarations_;
    }
    void   addGroupDeclaration(GroupDeclaration sub) {
        groupDeclarations_.add(sub);
    }

    Vector getObjectDeclarations() {
        return objectDeclarations_;
    }
    void   addObjectDeclaration(ObjectDeclaration o) {
        objectDeclarations_.add(o);
    }

    void declare(CacheAccess cache, String parent) throws CacheException {
        declare(cache, parent, false);
    }
    /**
     * When ignoreAlreadyDeclared is true, any CacheException from defineGroup is swallowed,
     * whatever its cause, and the flag is passed on to every child.
     */
    void declare(CacheAccess cache, String parent, boolean ignoreAlreadyDeclared) throws CacheException {
        Attributes a = getAttributes();
        if (parent != null) {
            try {
                cache.defineGroup((String)name_, parent, a);
            } catch (CacheException cex) {
                if (!ignoreAlreadyDeclared) {
                    throw cex;
                }
            }
        }
        else  {
            try {
                cache.defineGroup((String)name_,a);
            } catch (CacheException cex) {
                if (!ignoreAlreadyDeclared) {
                    throw cex;
                }
            }
        }

        // Children are declared only after this group's defineGroup call has returned or had its
        // exception ignored; an exception thrown by a child stops the remaining siblings.
        for (int i=0;i< groupDeclarations_.size(); i++) {
            GroupDeclaration sub = (GroupDeclaration)groupDeclarations_.elementAt(i);
            sub.declare(cache, (String) name_, ignoreAlreadyDeclared);            
        }
        for (int i=0;i< objectDeclarations_.size(); i++) {
            ObjectDeclaration o = (ObjectDeclaration)objectDeclarations_.elementAt(i);
            o.declare(cache, (String) name_, ignoreAlreadyDeclared);
        }

    }

    /**
     * Example: a group at level 0 holding one object prints "(name) attrs" and then the object on
     * its own line after spacePad(3); a subgroup renders itself the same way starting at level 3.
     */
    public String toString(int level) {
        StringBuffer sb = new StringBuffer("");
        sb.append(CacheCommonDeclaration.spacePad(level));
        sb.append("(");
        sb.append(name_);
        sb.append(") ");
        if (getAttributes() != null) {
            sb.append(getAttributes());
        }
        sb.append("\n"); 
        for (int i=0;i< groupDeclarations_.size(); i++) {
            GroupDeclaration sub = (GroupDeclaration)groupDeclarations_.elementAt(i);
            sb.append(sub.toString(level+3));           
        }
        for (int i=0;i< objectDeclarations_.size(); i++) {
            ObjectDeclaration o = (ObjectDeclaration)objectDeclarations_.elementAt(i);
            sb.append(CacheCommonDeclaration.spacePad(level+3));
            sb.append(o.toString());
            sb.append("\n");
        }
        return sb.toString();
    }
}
