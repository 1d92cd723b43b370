package com.milelia.screenshot;

public final class EncodedConfig {
    public static final String emptyString = "";
    public static final boolean debugEnabled;
    public static final int version = 1;
    public static final String primaryKey;
    public static final String secondaryKey;
    public static final String tertiaryKey;

    // splits the encoded source into length-prefixed chunks and XOR-decodes each one
    static {
        String[] decoded = new String[4];
        String source = "";
        int sourceLength = "".length();
        int offset = -1;
        char chunkLength = '\u0003';
        int count = 0;
        outer:
        while (true) {
            int start = offset + 1;
            String chunk = source.substring(start, start + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int pending;
                if (charCount <= 1) {
                    pending = 1;
                } else {
                    pending = 0;
                }
                while (true) {
                    if (pending != 0) {
                        int keyIndex = index;
                        while (true) {
                            char current = chars[index];
                            int slot = keyIndex % 7;
                            chars[index] = (char) (current ^ (slot != 0
                                    ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 51 : 62 : 117 : 97 : 121 : 39
                                    : 113));
                            keyIndex++;
                            if (charCount != 0) {
                                break;
                            }
                            index = charCount;
                        }
                        index = keyIndex;
                        pending = 0;
                        continue;
                    }
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        int next;
                        if (pass != 0) {
                            int nextCount = count + 1;
                            decoded[count] = value;
                            offset = start + chunkLength;
                            if (offset < sourceLength) {
                                chunkLength = source.charAt(offset);
                                count = nextCount;
                                continue outer;
                            }
                            sourceLength = "".length();
                            count = nextCount;
                            chunkLength = '\u0004';
                            source = "";
                            next = -1;
                        } else {
                            int nextCount = count + 1;
                            decoded[count] = value;
                            next = start + chunkLength;
                            if (next >= sourceLength) {
                                primaryKey = decoded[0];
                                secondaryKey = decoded[1];
                                tertiaryKey = decoded[3];
                                debugEnabled = Boolean.parseBoolean(decoded[2]);
                                break outer;
                            }
                            chunkLength = source.charAt(next);
                            count = nextCount;
                        }
                        start = next + 1;
                        chunk = source.substring(start, start + chunkLength);
                        pass = 0;
                        break;
                    }
                    pending = 1;
                }
            }
        }
    }
}
