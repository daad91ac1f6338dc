/*
 * Shows one of three fixed English phrase lists in a RecyclerView, chosen by an integer mode: 0
 * for greetings, 1 for personal questions, and any other value for topic questions. The
 * constructor and setMode both map the mode to one of the static arrays and keep it in `phrases`.
 * getItemCount and onBindViewHolder read from that array. A row tap passes only its position to
 * the optional ItemClickListener, which can then call getPhrase for the text with its blank
 * shortened. Rows are inflated from item_phrase_book and held in PhraseViewHolder, and every row
 * uses the same view type.
 */
package com.obsalio.chatenglish.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obsalio.chatenglish.R;
import app.callbacks.ItemClickListener;

public class PhraseBookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The first entry, "Say hi:", is a label, but it is counted, bound and clickable like any
     * other row because the adapter has a single view type.
     */
    private static final String[] GREETINGS = new String[]{
            "Say hi:",
            "Hello",
            "Hi!",
            "Hey!",
            "Good morning!",
            "Good afternoon!",
            "Good evening!",
            "Nice to see you!",
            "Nice to see you again!",
            "How are you?",
            "How are you doing?",
            "How have you been?",
            "What’s up?",
            "How’s it going?",
            "What’s going on?",
            "What’s new?",
            "What have you been up to?",
            "I haven’t seen you in a long time!",
            "I haven’t seen you in forever!",
            "Long time no see!"};

    /**
     * Entries come in pairs: an even position holds a question and the next odd position holds its
     * answer template. Blanks are written as seven underscores, which getPhrase replaces.
     */
    private static final String[] PERSONAL_QUESTIONS = new String[]{
            "What is your name?",
            "My name is _______.",
            "What is your surname / last name?",
            "My surname / last name is _______.",
            "Do you have a nickname?",
            "Yes, my nickname is _______ or No, I don't.",
            "What do you do?",
            "I am a _______.",
            "Where do you work?",
            "I work at _______.",
            "Do you like your job?",
            "Yes, I do. or No, I don't.",
            "Why do you like your job?",
            "I like my job because _______.",
            "Are you married / single?",
            "Yes, I am. or No I'm not.",
            "Do you have a boyfriend / girlfriend?",
            "Yes, I do. or No, I don't.",
            "Do you have any children?",
            "Yes, I have _______ children. or No, I don't",
            "How many brothers and sister do you have?",
            "I have _______ brothers and _______ sisters.",
            "How old are you?",
            "I am _______ years old.",
            "When is your birthday?",
            "My birthday is on the _______ of _______.",
            "Where were you born?",
            "I was born in _______.",
            "Where are you from?",
            "I am from _______.",
            "What is your address?",
            "My address is _______.",
            "Do you live with your parents?",
            "Yes, I do. or No, I don't.",
            "Do you live alone?",
            "Yes, I do. or No, I don't.",
            "Who do you live with?",
            "I live with my _______.",
            "Do you live in a house or an apartment?",
            "I live in a/an _______.",
            "What is your e-mail address?",
            "My e-mail address is _______."};
    /**
     * Uses the same question/answer pairing as PERSONAL_QUESTIONS, 56 entries in all.
     */
    private static final String[] TOPIC_QUESTIONS = new String[]{
            "What do you do in your free time?",
            "In my free time I _______.",
            "What are your hobbies?",
            "My hobbies are _______.",
            "What type of music do you like?",
            "I like _______ music.",
            "Do you have a favourite singer or group?",
            "My favourite singer / group is _______.",
            "What types of movies do you like?",
            "I like _______ movies.",
            "Do you like to read?",
            "Yes, I do. or No, I don't.",
            "What do you like to read?",
            "I like to read _______.",
            "Do you have any bad habits?",
            "Yes, one of my bad habits is _______.",
            "Do you snore?",
            "Yes, I do. or No, I don't.",
            "Do you smoke?",
            "Yes, I do. or No, I don't.",
            "How many cigarettes do you smoke a day?",
            "I smoke _______ cigarettes a day.",
            "What is your favourite food?",
            "My favourite food is _______.",
            "Is there any food that you do not like?",
            "Yes, I don't like _______. or I like all food.",
            "What is your favourite colour?",
            "My favourite colour is _______.",
            "Why do you want to learn English?",
            "I want to learn English because _______.",
            "What languages do you speak?",
            "I speak _______.",
            "Do you have any pets?",
            "Yes, I do. or No, I don't.",
            "What pets do you have?",
            "I have _______.",
            "What are their names?",
            "Their names are _______.",
            "Which sports do you like?",
            "The sport I like is _______.",
            "Do you have a favourite team?",
            "My favourite team is _______.",
            "What is something you do well?",
            "I am good at _______.",
            "What is something you do not do well?",
            "I am bad at _______.",
            "Are you romantic?",
            "_______ romantic.",
            "Do you have any tattoos?",
            "Yes, I do. or No, I don't.",
            "Describe yourself using only two words.",
            "I am _______ and _______.",
            "What makes you happy?",
            "I am happy when _______.",
            "Are you a good cook/singer/driver?",
            "Yes, I do. or No, I don't."};

    /**
     * Optional. While it is null, taps on rows do nothing.
     */
    private ItemClickListener listener;
    /**
     * Always points at one of the three static arrays, never a copy. setMode relies on this to
     * detect a change by reference.
     */
    private String[] phrases;
    /**
     * Stored exactly as passed. For example, mode 5 selects TOPIC_QUESTIONS, but getMode still
     * returns 5.
     */
    private int mode;

    /**
     * Picks the array without notifying, since no observer is attached to a new adapter yet.
     */
    public PhraseBookAdapter(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0:
                phrases = GREETINGS;
                break;
            case 1:
                phrases = PERSONAL_QUESTIONS;
                break;
            default:
                phrases = TOPIC_QUESTIONS;
                break;
        }
    }

    /**
     * Only the position reaches the listener. It must resolve the text itself, for example through
     * getPhrase.
     */
    private void onPhraseClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(position);
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized int getItemCount() {
        // Returns 20, 42 or 56, depending on which array is current.
        return phrases.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String phrase = phrases[position];
        // If an entry were null, the recycled holder would keep its earlier text and click
        // handler.
        if (phrase == null) {
            return;
        }
        PhraseViewHolder viewHolder = (PhraseViewHolder) holder;
        viewHolder.sentenceView.setText(phrase);
        // The lambda captures the position at bind time. setMode calls notifyDataSetChanged, so
        // every row rebinds and the captured index stays aligned with the current array.
        viewHolder.container.setOnClickListener(view -> onPhraseClick(position, view));
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phrase_book, parent, false);
        return new PhraseViewHolder(view);
    }

    /**
     * Uses the same mode-to-array mapping as the constructor. Both must be changed together to
     * keep the lists in step.
     */
    public void setMode(int mode) {
        String[] newValue;
        switch (mode) {
            case 0:
                newValue = GREETINGS;
                break;
            case 1:
                newValue = PERSONAL_QUESTIONS;
                break;
            default:
                newValue = TOPIC_QUESTIONS;
                break;
        }
        // Switching between two modes that map to the same array, such as 2 and 3, skips the
        // refresh.
        if (phrases != newValue) {
            phrases = newValue;
            notifyDataSetChanged();
        }
        // The mode is recorded even when the list did not change.
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Turns "My name is _______." into "My name is _.". A position outside the current array
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getPhrase(int position) {
        return phrases[position].replace("_______", "_");
    }

    /**
     * The whole inflated row is the click target. The text is set on its tv_sentence child.
     */
    public static class PhraseViewHolder extends RecyclerView.ViewHolder {
        protected View container;
        protected TextView sentenceView;

        public PhraseViewHolder(View v) {
            super(v);
            container = v;
            sentenceView = v.findViewById(R.id.tv_sentence);
        }
    }
}
