package com.syrarel.umooctea.model.view;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable practice question that holds the question text, option, image and audio lists, and
 * answers and selections in two forms. The older form keeps them as Integer lists and the newer
 * form as String lists, with an int type next to them. Nothing ties the two forms together, so
 * code that writes one form has to read that same form. The setters store the caller's lists
 * without copying them. All the lists stay null until they are set, and the type defaults to 0.
 */
public class LessonLEIPracticeQuestion implements Serializable {

    private String mQuestion;
    private ArrayList<String> mOptions;
    private ArrayList<String> mImages;
    private ArrayList<String> mAudios;
    /**
     * Answers and selections in Integer form.
     */
    private ArrayList<Integer> mAnswers;
    private ArrayList<Integer> mSelections;

    /**
     * Answers and selections in String form, kept apart from the Integer lists above.
     */
    private ArrayList<String> mNewAnswers;
    private ArrayList<String> mNewSelections;
    private int mType;

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public ArrayList<String> getOptions() {
        return mOptions;
    }

    public void setOptions(ArrayList<String> options) {
        mOptions = options;
    }

    public ArrayList<String> getImages() {
        return mImages;
    }

    public void setImages(ArrayList<String> images) {
        mImages = images;
    }

    public ArrayList<String> getAudios() {
        return mAudios;
    }

    public void setAudios(ArrayList<String> audios) {
        mAudios = audios;
    }

    public ArrayList<Integer> getAnswers() {
        return mAnswers;
    }

    public void setAnswers(ArrayList<Integer> answers) {
        mAnswers = answers;
    }

    public ArrayList<Integer> getSelections() {
        return mSelections;
    }

    public void setSelections(ArrayList<Integer> selections) {
        mSelections = selections;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public ArrayList<String> getNewAnswers() {
        return mNewAnswers;
    }

    public void setNewAnswers(ArrayList<String> newAnswers) {
        this.mNewAnswers = newAnswers;
    }

    public ArrayList<String> getNewSelections() {
        return mNewSelections;
    }

    public void setNewSelections(ArrayList<String> newSelections) {
        this.mNewSelections = newSelections;
    }
}
