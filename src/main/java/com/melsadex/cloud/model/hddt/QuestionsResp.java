package com.melsadex.cloud.model.hddt;

import android.text.TextUtils;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

/**
 * {
 "result": 0,
 "desc": "返回。",
 "question_list": [
 {
 "video_id": "10000000080669042274821",
 "question_id": "90000000001",
 "question_type": 0,
 "type_text": "判断题",
 "correct_answer": "A",
 "options": [
 {
 "option": "A",
 "value": "是",
 "result_hint_pos": "2",
 "option_alias": []
 },
 {
 "option": "B",
 "value": "否",
 "result_hint_pos": "2",
 "option_alias": []
 }
 ]
 },
 {
 "video_id": "100010001100040004302300",
 "question_id": "90000000002",
 "question_type": 1,
 "type_text": "单选题",
 "correct_answer": "B",
 "options": [
 {
 "option": "A",
 "value": "√",
 "result_hint_pos": "1",
 "option_alias": []
 },
 {
 "option": "B",
 "value": "×",
 "result_hint_pos": "2",
 "option_alias": []
 },
 {
 "option": "C",
 "value": ">",
 "result_hint_pos": "3",
 "option_alias": []
 },
 {
 "option": "D",
 "value": "<",
 "result_hint_pos": "4",
 "option_alias": []
 }
 ]
 },
 {
 "video_id": "100010001100040004302300",
 "question_id": "90000000003",
 "question_type": 2,
 "type_text": "多选题",
 "correct_answer": "BD",
 "options": [
 {
 "option": "A",
 "value": "√",
 "result_hint_pos": "1",
 "option_alias": []
 },
 {
 "option": "B",
 "value": "×",
 "result_hint_pos": "2",
 "option_alias": []
 },
 {
 "option": "C",
 "value": ">",
 "result_hint_pos": "3",
 "option_alias": []
 },
 {
 "option": "D",
 "value": "<",
 "result_hint_pos": "4",
 "option_alias": []
 }
 ]
 }
 ]
 }
 */
public class QuestionsResp extends BaseResponse {
    public List<Question> question_list;

    public static class Option {
        public String option;

        public String value;

        public String result_hint_pos;

        public List<String> option_alias;
    }

    public static class Question {
        public String video_id;
        public String question_id;

        /**
         * In the sample, 0, 1 and 2 pair with judgement, single-choice and multiple-choice
         * type_text.
         */
        public int question_type;

        public String type_text;

        /**
         * Correct option letters joined together, e.g. "BD" for a multiple-choice question.
         */
        public String correct_answer;

        public List<Option> options;

        /**
         * transient, so Gson neither reads nor writes it; it only holds a result attached on the
         * client.
         */
        public transient AnswerResp.Result _answerResult;

        /**
         * Linear search by option letter; returns null when options is null or nothing matches.
         */
        public Option getOption(String option) {
            if (options != null) {
                for (Option item : options) {
                    if (TextUtils.equals(option, item.option)) {
                        return item;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Matches video_id, not question_id, and returns the first hit. In the sample two questions
     * share one video_id, so the second is never returned.
     */
    public Question getQuestion(String content_id) {
        for (Question question : question_list) {
            if (TextUtils.equals(content_id, question.video_id)) {
                return question;
            }
        }
        return null;
    }
}
