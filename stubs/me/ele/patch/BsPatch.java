// Stand-in for me.ele.patch.BsPatch (bspatch over a native libPatcher.so, not served). The patch is applied
// by the real bsdiff implementation io.sigpipe.jbsdiff.Patch on a background thread.
package me.ele.patch;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;

public final class BsPatch {

    private BsPatch() {
    }

    /** Writes newPath = oldPath patched with the bsdiff patch at patchPath, then tells listener. */
    public static void workAsync(final String oldPath, final String newPath, final String patchPath,
                                 final BsPatchListener listener) {
        Thread worker = new Thread(() -> {
            try {
                workSync(oldPath, newPath, patchPath);
            } catch (Exception e) {
                if (listener != null) listener.onFail(oldPath, newPath, patchPath, e);
                return;
            }
            if (listener != null) listener.onSuccess(oldPath, newPath, patchPath);
        }, "BsPatch");
        worker.start();
    }

    /** The same, on the calling thread. */
    public static void workSync(String oldPath, String newPath, String patchPath) throws Exception {
        byte[] oldBytes = readAll(new File(oldPath));
        byte[] patchBytes = readAll(new File(patchPath));
        File newFile = new File(newPath);
        File parent = newFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new java.io.IOException("cannot create " + parent);
        }
        // Written beside the target first, so a failed patch leaves no partial new file.
        File tmp = new File(newPath + ".bspatch");
        try (OutputStream out = new FileOutputStream(tmp)) {
            Patch.patch(oldBytes, patchBytes, out);
        } catch (Exception e) {
            tmp.delete();
            throw e;
        }
        if (newFile.exists() && !newFile.delete() || !tmp.renameTo(newFile)) {
            tmp.delete();
            throw new java.io.IOException("cannot write " + newFile);
        }
    }

    private static byte[] readAll(File file) throws java.io.IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }
}
