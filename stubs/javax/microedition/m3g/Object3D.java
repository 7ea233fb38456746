/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 * duplicate() copies only meshes, the one class the game duplicates.
 */
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public int getUserID() {
        return userID;
    }

    public Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    Object3D copy() {
        throw new RuntimeException("duplicate of " + getClass().getName());
    }
}
