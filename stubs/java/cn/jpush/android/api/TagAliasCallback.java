// Stand-in for the JPush (JiGuang push) Android SDK's cn.jpush.android.api.TagAliasCallback.
package cn.jpush.android.api;

import java.util.Set;

/**
 * Receives the outcome of {@link JPushInterface#setAliasAndTags}.
 */
public interface TagAliasCallback {

	/**
	 * Called once the alias and tags are registered; responseCode 0 means success.
	 */
	void gotResult(int responseCode, String alias, Set<String> tags);
}
