/*
 * Stand-in for the JSR-184 (Mobile 3D Graphics) renderer, which no registry serves and the emulator
 * lacks: it keeps what it is given and draws nothing; only the members the game calls are here.
 *
 * The model files are placeholders, and load reads only this plain text form of them: one mesh
 * per line, its user id, then the word "texture" if its appearance carries a texture; lines
 * starting with # are comments. Example:
 *   # placeholder: meshes by user id
 *   2 texture
 *   5
 * load returns one World holding those meshes, in file order, each with its own empty vertex
 * buffer, a one-strip index buffer and an appearance (a texture of one pixel where asked).
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Loader {
    private Loader() {
    }

    /** name: a resource of the application, e.g. "/model.m3g"; a missing one throws IOException. */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();

        World world = new World();
        String text = new String(bytes.toByteArray()) + "\n";
        for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            String line = text.substring(start, end).trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            int space = line.indexOf(' ');
            Appearance appearance = new Appearance();
            if (space > 0 && line.substring(space).trim().equals("texture")) {
                appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, 1, 1, new byte[1], new byte[3])));
            }
            Mesh mesh = new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[] {3}), appearance);
            mesh.userID = Integer.parseInt(space > 0 ? line.substring(0, space) : line);
            world.addChild(mesh);
        }
        return new Object3D[] {world};
    }
}
