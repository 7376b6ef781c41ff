/*
 * Holds an id, a title and phrase text, and links to another Phrase through next. Instances can
 * therefore form a singly linked chain, walked with getNext until it returns null.
 */
package com.zenrozo.ntaxi.models;

public class Phrase {
    private int id;
    private String title;
    private String phrase;
    private Phrase next;

    public Phrase() {

    }

    public Phrase(int id, String title, String phrase) {
        this.id = id;
        this.title = title;
        this.phrase = phrase;
        // A newly built phrase ends its chain, and setNext attaches the following one.
        this.next = null;
    }

    public Phrase getNext() {
        return next;
    }

    public void setNext(Phrase next) {
        this.next = next;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setphrase(String ph) {
        this.phrase = ph;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
