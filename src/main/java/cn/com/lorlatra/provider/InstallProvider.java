/*
 * A FileProvider subclass that adds nothing, so it behaves exactly as FileProvider does.
 */
package cn.com.lorlatra.provider;

import androidx.core.content.FileProvider;

public class InstallProvider extends FileProvider {
}
