package com.milelia.screenshot;

public class EncodedSettings {
    public static final String setting0;
    public static String setting1;
    public static final String setting2;
    public static final String setting3;
    public static final String setting4;
    public static final String setting5;
    public static final String setting6;
    public static final String setting7;
    public static final String setting8;
    public static final String setting9;
    public static final String setting10;
    public static final String setting11;
    public static final String setting12;
    public static final String setting13;
    public static final String setting14;
    public static final String setting15;
    public static final String enable;

    // splits the encoded source into length-prefixed chunks and XOR-decodes each one
    static {
        String[] decoded = new String[17];
        String source = "";
        int sourceLength = ""
                .length();
        int offset = -1;
        char chunkLength = '\u0005';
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
                                    ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 123 : 38 : 122 : 12 : 94 : 22
                                    : 88));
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
                                setting15 = decoded[15];
                                setting9 = decoded[9];
                                setting10 = decoded[10];
                                setting0 = decoded[0];
                                setting7 = decoded[7];
                                setting5 = decoded[5];
                                setting4 = decoded[4];
                                setting11 = decoded[11];
                                setting12 = decoded[12];
                                enable = decoded[16];
                                setting2 = decoded[2];
                                setting3 = decoded[3];
                                setting14 = decoded[14];
                                setting13 = decoded[13];
                                setting6 = decoded[6];
                                setting8 = decoded[8];
                                setting1 = decoded[1];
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
