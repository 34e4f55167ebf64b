// Stand-in for the analytics SDK's helpers (io.selvedex.sdk.utils.CommonUtils): the string check its models call.
package io.selvedex.sdk.utils;

public class CommonUtils {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
