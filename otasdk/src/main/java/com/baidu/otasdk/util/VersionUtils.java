package com.baidu.otasdk.util;

import android.text.TextUtils;

public final class VersionUtils {
    private static class Version {
        private final long[] parts = new long[4];

        Version(String str)
        {
            // A null or empty string stays 0.0.0.0.
            if (TextUtils.isEmpty(str))
                return;

            String[] ss = str.split("\\.");
            // Parts past the fourth are ignored, so "1.2.3.4.5" parses as 1.2.3.4.
            int num = Math.min(4, ss.length);

            try {
                for (int i = 0; i < num; ++i) {
                    parts[i] = Long.parseLong(ss[i]);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        int compareTo(Version other)
        {
            return compareUpTo(other, parts.length);
        }

        int compareUpTo(Version other, int num)
        {
            int n = parts.length;
            // num outside 1 to 4 compares all four parts; with num 2, "1.2.9" against "1.2.1"
            // gives 0.
            if (num > 0 && num <= parts.length) {
                n = num;
            }

            for (int i = 0; i < n; ++i) {
                if (parts[i] > other.parts[i]) {
                    return 1;
                } else if (parts[i] < other.parts[i]) {
                    return -1;
                }
            }
            return 0;
        }

        @Override
        public String toString()
        {
            StringBuilder sb =new StringBuilder();
            for (int i = 0; i < parts.length; ++i) {
                sb.append(parts[i]);
                sb.append(".");
            }
            String str = sb.toString();
            return str.substring(0, str.length() - 1);
        }
    }

    public static int compareVersions(String str, String other)
    {
        Version a = new Version(str);
        Version b = new Version(other);
        return a.compareTo(b);
    }

    public static int compareVersions(String str, String other, int num)
    {
        Version a = new Version(str);
        Version b = new Version(other);
        return a.compareUpTo(b, num);
    }
}
