/*
 * Connects a FragmentChat to the views inside a given root view. The constructor looks up each
 * required view by id, stores it in the fragment's fields, and sends clicks on nine views to the
 * fragment's one onClick(View) through debouncing listeners. Those nine clicked views are also
 * kept in this object's own fields so that unbind() can detach their listeners later. The send
 * button is kept only here and not on the fragment. unbind() may run once per binding: it clears
 * every fragment field set here, removes the listeners and drops the fragment reference, so a
 * second call throws.
 */
package com.obsalio.chatenglish.activity.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obsalio.chatenglish.R;

public class FragmentChat_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the bound views. unbind() sets it to null, and that null is how a
   * repeated unbind is detected.
   */
  private FragmentChat target;

  /**
   * Click targets held so that unbind() can detach their listeners. Each one is set once, in the
   * constructor.
   */
  private View voiceButtonView;
  private View habitButtonView;
  private View sayHiButtonView;
  private View askingButtonView;
  private View recordButtonView;
  private View typingModeButtonView;
  private View newMessageView;
  private View requestPermissionView;
  private View sendButtonView;

  public FragmentChat_ViewBinding(final FragmentChat target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is absent from source or the view has a different
    // type, so a layout missing any of these views cannot be bound.
    target.recyclerViewChat = Utils.findRequiredViewAsType(source, R.id.recycler_view_chat, "field 'recyclerViewChat'", RecyclerView.class);
    target.recyclerViewSentence = Utils.findRequiredViewAsType(source, R.id.recycler_view_sentence, "field 'recyclerViewSentence'", RecyclerView.class);
    target.edtMessage = Utils.findRequiredViewAsType(source, R.id.et_msg, "field 'edtMessage'", EditText.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // A view that is both a field and a click target is found once and then cast. The same
    // instance therefore ends up in the fragment field and in voiceButtonView.
    view = Utils.findRequiredView(source, R.id.btn_voice, "field 'btnVoice' and method 'onClick'");
    target.btnVoice = Utils.castView(view, R.id.btn_voice, "field 'btnVoice'", ImageView.class);
    voiceButtonView = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so a double tap reaches onClick once.
    // Every listener here forwards the clicked view, which lets onClick branch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // No type is given for this view, so it is stored as a plain View.
    target.phrasesBookViewHolder = Utils.findRequiredView(source, R.id.phrases_book_holder, "field 'phrasesBookViewHolder'");
    view = Utils.findRequiredView(source, R.id.img_habit, "field 'imgHabit' and method 'onClick'");
    target.imgHabit = Utils.castView(view, R.id.img_habit, "field 'imgHabit'", ImageView.class);
    habitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_say_hi, "field 'imgSayHi' and method 'onClick'");
    target.imgSayHi = Utils.castView(view, R.id.img_say_hi, "field 'imgSayHi'", ImageView.class);
    sayHiButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_asking, "field 'imgAsking' and method 'onClick'");
    target.imgAsking = Utils.castView(view, R.id.img_asking, "field 'imgAsking'", ImageView.class);
    askingButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_record, "field 'imgRecord' and method 'onClick'");
    target.imgRecord = Utils.castView(view, R.id.img_record, "field 'imgRecord'", ImageView.class);
    recordButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.img_typing_mode, "field 'imgTypingMode' and method 'onClick'");
    target.imgTypingMode = Utils.castView(view, R.id.img_typing_mode, "field 'imgTypingMode'", ImageView.class);
    typingModeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    // The new-message banner is stored on the fragment as a plain View but still gets the shared
    // click handler.
    view = Utils.findRequiredView(source, R.id.txt_show_new_message, "field 'viewNewMessage' and method 'onClick'");
    target.viewNewMessage = view;
    newMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.layoutBonus = Utils.findRequiredViewAsType(source, R.id.layout_bonus, "field 'layoutBonus'", FrameLayout.class);
    target.layoutTyping = Utils.findRequiredViewAsType(source, R.id.layout_typing, "field 'layoutTyping'", LinearLayout.class);
    target.layoutActionChat = Utils.findRequiredViewAsType(source, R.id.layout_action_chat, "field 'layoutActionChat'", LinearLayout.class);
    target.txtRecord = Utils.findRequiredView(source, R.id.txt_record, "field 'txtRecord'");
    view = Utils.findRequiredView(source, R.id.txt_request_record_permission, "field 'txtRequestRecordPermisson' and method 'onClick'");
    target.txtRequestRecordPermisson = view;
    requestPermissionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
    target.txtTimeRecord = Utils.findRequiredViewAsType(source, R.id.txt_time_record, "field 'txtTimeRecord'", TextView.class);
    // The send button gets only a click listener. The fragment has no field for it, so
    // sendButtonView is the only reference kept.
    view = Utils.findRequiredView(source, R.id.btn_send, "method 'onClick'");
    sendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // Copying to a local and clearing the field first means any later unbind() hits the null check
    // and throws.
    FragmentChat target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields means the fragment no longer refers to the views of the layout that is
    // being torn down, even though the fragment object itself remains.
    target.recyclerViewChat = null;
    target.recyclerViewSentence = null;
    target.edtMessage = null;
    target.toolbar = null;
    target.btnVoice = null;
    target.phrasesBookViewHolder = null;
    target.imgHabit = null;
    target.imgSayHi = null;
    target.imgAsking = null;
    target.imgRecord = null;
    target.imgTypingMode = null;
    target.viewNewMessage = null;
    target.layoutBonus = null;
    target.layoutTyping = null;
    target.layoutActionChat = null;
    target.txtRecord = null;
    target.txtRequestRecordPermisson = null;
    target.txtTimeRecord = null;

    // Listeners are removed before the references are dropped. Each anonymous listener captures
    // target, so a listener left attached would keep the fragment reachable from its view.
    voiceButtonView.setOnClickListener(null);
    voiceButtonView = null;
    habitButtonView.setOnClickListener(null);
    habitButtonView = null;
    sayHiButtonView.setOnClickListener(null);
    sayHiButtonView = null;
    askingButtonView.setOnClickListener(null);
    askingButtonView = null;
    recordButtonView.setOnClickListener(null);
    recordButtonView = null;
    typingModeButtonView.setOnClickListener(null);
    typingModeButtonView = null;
    newMessageView.setOnClickListener(null);
    newMessageView = null;
    requestPermissionView.setOnClickListener(null);
    requestPermissionView = null;
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
