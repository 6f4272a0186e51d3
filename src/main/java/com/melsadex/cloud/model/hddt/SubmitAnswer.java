/*
 * Request body for submitting quiz answers: an access token plus a list of question-id and answer
 * pairs, filled through addAnswser.
 */
package com.melsadex.cloud.model.hddt;

import java.util.ArrayList;
import java.util.List;

/**
 * {
 "accesstoken": "*******",
 "answer_list": [
 {
 "question_id": "22632723448671",
 "answer": "AB"
 },
 {
 "question_id": "22632723448678",
 "answer": "A"
 }
 ]
 }
 */
public class SubmitAnswer {
    public String accesstoken;

    public List<Answer> answer_list;

    /**
     * Creates answer_list on the first call, then always appends a new entry, so a repeated
     * question_id adds a second entry rather than replacing the first.
     */
    public void addAnswser(String question_id, String answer) {
        if (answer_list == null) {
            answer_list = new ArrayList<>();
        }

        Answer exist = new Answer();
        exist.question_id = question_id;
        exist.answer = answer;
        answer_list.add(exist);
    }

    public static class Answer {
        public String question_id;

        public String answer;
    }
}
