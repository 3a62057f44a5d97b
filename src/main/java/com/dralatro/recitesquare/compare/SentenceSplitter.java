/*
 * Splits text into trimmed, non-empty sentences at the full-width comma, full stop, exclamation
 * and question marks and at ASCII '?' and '.'; the punctuation itself is dropped.
 */
package com.dralatro.recitesquare.compare;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SentenceSplitter {

    // 句子分隔符（包含中文和英文标点）
    private static final Pattern SENTENCE_DELIMITER =
            Pattern.compile("[，。！?？\\.]");


    /**
     * 将输入文本按标点分割为句子列表
     * @param text 待分割的文本
     * @return 分割后的句子列表（去除前后空格）
     */
    public static ArrayList<String> splitSentences(String text) {
        ArrayList<String> sentences = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return sentences;
        }

        // 使用正则表达式分割
        String[] parts = SENTENCE_DELIMITER.split(text);
        // Consecutive delimiters produce empty parts, which are skipped: "a。。b" yields ["a", "b"].
        for (String part : parts) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                sentences.add(trimmed);
            }
        }

        return sentences;
    }

}
