/*
 * Scoring server base URL; the dralatro.speech.url system property overrides it.
 */
package com.dralatro.dsl_engine;

public class ConstantConfig {
    /**
     * 评测服务器
     */
    public static String SPEECH_URL = System.getProperty("dralatro.speech.url", "https://speech.example/scoring/");
}
