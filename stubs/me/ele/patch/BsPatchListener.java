// Stand-in for me.ele.patch.BsPatchListener (the bspatch library's callback, not served). Called on the patch
// thread.
package me.ele.patch;

public interface BsPatchListener {
    void onSuccess(String oldPath, String newPath, String patchPath);

    void onFail(String oldPath, String newPath, String patchPath, Exception e);
}
