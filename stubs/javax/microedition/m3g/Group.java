/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }

    public void removeChild(Node child) {
        children.removeElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }
}
