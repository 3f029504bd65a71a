/*
 * Pairs a success flag with the list of PromptField items it came with.
 */
package com.bririnex.trucksmart.model;

import java.util.List;

public class PromptsResponse {
    public boolean success;
    public List<PromptField> data;
}
