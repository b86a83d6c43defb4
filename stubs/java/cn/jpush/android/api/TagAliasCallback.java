// Stand-in for JPush TagAliasCallback (legacy API): result of setAliasAndTags.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
