/*
 * Collects prompt answers as id and answer pairs. The list is created empty in the constructor, so
 * callers can add to it without a null check.
 */
package com.bririnex.trucksmart.model;

import java.util.ArrayList;
import java.util.List;

public class Prompts {
    public List<Prompt> promptList;

    public Prompts() {
        promptList = new ArrayList<>();
    }

    public static class Prompt {
        public int id;
        public String answer;

        public Prompt(int id, String answer) {
            this.id = id;
            this.answer = answer;
        }
    }
}
