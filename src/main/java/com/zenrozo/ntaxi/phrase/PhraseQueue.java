package com.zenrozo.ntaxi.phrase;

import com.zenrozo.ntaxi.models.Phrase;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue controller and keeps track of the current phrase
 */
public class PhraseQueue {

	/**
	 * Phrases are linked in a ring by list order.
	 */
	List<Phrase> phrases = new ArrayList<Phrase>();
	private static PhraseQueue randomQueue;
	/**
	 * Static, so every PhraseQueue instance shares this position. clear() resets it.
	 */
	public static Phrase currentPhrase;

	/**
	 * Add a phrase at the end of the queue
	 * 
	 * @param title
	 *            News title
	 * @param phrase
	 *            phrase url
	 */
	public void addInOrder(String title, String phrase) {
		// The first argument is the list size before adding, so the third phrase added gets 2.
		Phrase newPhrase = new Phrase(phrases.size(), title, phrase);

		phrases.add(newPhrase);
		organizeList();
	}

	/**
	 * Add a group of phrases at the end of the queue
	 * 
	 * @param title
	 *            Array of news title
	 * @param phrase
	 *            Array of phrases url
	 */
	public void addInOrder(String[] title, String[] phrase) {
		// phrase must have at least as many entries as title. Extra entries are ignored.
		for (int i = 0; i < title.length; i++) {
			Phrase newPhrase = new Phrase(phrases.size(), title[i], phrase[i]);

			phrases.add(newPhrase);
		}
		organizeList();
	}

	/**
	 * Add a group of phrases at the end of the queue
	 * 
	 * @param title
	 *            List of news title
	 * @param phrase
	 *            List of phrases url
	 */
	public void addInOrder(List<String> title, List<String> phrase) {
		for (int i = 0; i < title.size(); i++) {
			Phrase newPhrase = new Phrase(phrases.size(), title.get(i),
					phrase.get(i));

			phrases.add(newPhrase);
		}
		organizeList();
	}

	/**
	 * Links every phrase to the following one in list order, the last one
	 * pointing back to the first
	 */
	private void organizeList() {
		// Relinks the whole ring on every call. A single phrase points to itself.
		for (int i = 0; i < phrases.size(); i++) {
			Phrase phrase = phrases.get(i);

			if ((i + 1) < phrases.size())
				phrase.setNext(phrases.get(i + 1));
			else
				phrase.setNext(phrases.get(0));
		}
	}

	/**
	 * Add a phrase in the queue and insert in the next position of the current
	 * item
	 * 
	 * @param title
	 *            The title of the new phrase
	 * @param phrase
	 *            The phrase url
	 */
	public void addNext(String title, String phrase) {
		// Requires currentPhrase to be in the list. The new phrase goes after the current one in
		// the ring but at the end of the list, so a later addInOrder relinks by list order and
		// loses that placement.
		Phrase ph = new Phrase(phrases.size(), title, phrase);

		ph.setNext(phrases.get(phrases.indexOf(currentPhrase)).getNext());
		phrases.get(phrases.indexOf(currentPhrase)).setNext(ph);

		phrases.add(ph);
	}

	/**
	 * Returns the PhraseQueue instance, all others operation with phrases are
	 * queue
	 * 
	 * @return The shared PhraseQueue instance
	 */
	public static PhraseQueue getInstance() {
		// verify if instance is null, if it is create a new empty queue
		if (randomQueue == null)
			randomQueue = new PhraseQueue();

		return randomQueue;
	}

	/**
	 * Gets the current phrase and change the position to the next one
	 * 
	 * @return The current Phrase in query
	 */
	public Phrase getAndChangeCurrentPhrase() {
		// The first call returns phrase 0 without advancing. Later calls follow the next link.
		if (currentPhrase == null)
			currentPhrase = phrases.get(0);
		else
			currentPhrase = phrases.get(phrases.indexOf(currentPhrase.getNext()));

		return currentPhrase;
	}

	/**
	 * Clear the entire phrase list
	 */
	public void clear() {
		currentPhrase = null;
		phrases.clear();
	}

	/**
	 * Get the current phrase, or the phrase at position 0 if the current one
	 * has not been set
	 * 
	 * @return The current phrase
	 */
	public Phrase getCurrentPhrase() {
		// The list must not be empty when no current phrase is set.
		return currentPhrase == null ? phrases.get(0) : currentPhrase;
	}

	/**
	 * Get all items from the queue
	 * 
	 * @return The list of phrases
	 */
	public List<Phrase> getAllInQueue() {
		// Returns the live list. Adding to it directly skips relinking.
		return phrases;
	}
}
