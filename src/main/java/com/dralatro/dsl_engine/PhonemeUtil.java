package com.dralatro.dsl_engine;

import java.util.HashMap;
import java.util.Map;

/**
 * Phonemes as the scoring service names them (ARPAbet, in lower case) and as children read them
 * (IPA).
 */
public class PhonemeUtil {
    private static final Map<String, String> IPA = new HashMap<>();

    static {
        // ARPAbet then IPA, in pairs. The array must keep an even length, or the loop reads past
        // its end.
        String[] pairs = {"aa", "ɑ:", "ae", "æ", "ah", "ʌ", "ao", "ɔ:", "aw", "aʊ", "ax", "ə", "ay", "aɪ",
                "eh", "e", "er", "ɜ:", "ey", "eɪ", "ih", "ɪ", "iy", "i:", "ow", "əʊ", "oy", "ɔɪ", "uh", "ʊ",
                "uw", "u:", "b", "b", "ch", "tʃ", "d", "d", "dh", "ð", "f", "f", "g", "g", "hh", "h", "jh", "dʒ",
                "k", "k", "l", "l", "m", "m", "n", "n", "ng", "ŋ", "p", "p", "r", "r", "s", "s", "sh", "ʃ",
                "t", "t", "th", "θ", "v", "v", "w", "w", "y", "j", "z", "z", "zh", "ʒ"};
        for (int i = 0; i < pairs.length; i += 2) {
            IPA.put(pairs[i], pairs[i + 1]);
        }
    }

    /** The IPA of a phoneme; one that isn't known is shown as it came. */
    public static String getShowPhoneme(String phoneme) {
        // A null phoneme shows as empty text.
        if (phoneme == null) {
            return "";
        }
        // The input is lower-cased, so "AA" and "aa" both give "ɑ:"; keys must stay lower case.
        String ipa = IPA.get(phoneme.toLowerCase());
        return ipa == null ? phoneme : ipa;
    }
}
