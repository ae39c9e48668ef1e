/*
 * Subclasses the AndroidX FileProvider as is, adding no behavior.
 */
package cn.veldera.player.simple.toolkit;

import androidx.core.content.FileProvider;

public class BuglyFileProvider extends FileProvider {
}
