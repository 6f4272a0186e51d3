package com.melsadex.cloud.model.hddt;

import com.melsadex.cloud.model.BaseResponse;

import java.util.List;

/**
 * {
 "result": 0,
 "desc": "调用成功。",
 "result_list": [
 {
 "question_id": "10000000021592557316071940",
 "answer": "ABD",
 "correct_answer": "ABCD",
 "is_correct": 0,
 "analyse": "A.对;B.错；C.对；D.对"
 },
 {
 "question_id": "2000000045678",
 "answer": "AB",
 "correct_answer": "AB",
 "is_correct": 1,
 "analyse": "A.对；B.对"
 },
 {
 "question_id": "2000000045680",
 "answer": "A",
 "correct_answer": "A",
 "is_correct": 1,
 "analyse": "A.是的"
 }
 ],
 "questions_not_exists": [
 "00000000000000000000000",
 "5354977980",
 "0000000013285"
 ]
 }
 */
public class AnswerResp extends BaseResponse {
    /**
     * Grading results for submitted answers, each tied back by question_id.
     */
    public List<Result> result_list;
    /**
     * Question ids the server could not match, listed separately from result_list.
     */
    public List<String> questions_not_exists;

    public static class Result {
        public String question_id;

        public String answer;

        public String correct_answer;

        /**
         * 1 when answer equals correct_answer, else 0; e.g. "ABD" against "ABCD" gives 0.
         */
        public int is_correct;

        public String analyse;
    }
}
