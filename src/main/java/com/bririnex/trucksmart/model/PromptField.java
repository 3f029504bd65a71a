/*
 * Mutable record of one prompt: question, data type, length bounds, required flag and answer.
 */
package com.bririnex.trucksmart.model;

public class PromptField {
    public boolean required;
    public String question;
    public String dataType;
    public int id;
    public String providedOn;
    public int minLength;
    public int maxLength;
    public String answer;
}
