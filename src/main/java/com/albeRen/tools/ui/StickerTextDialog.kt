/*
 * A full-screen translucent dialog that edits the text of a StickerTextView. init inflates the
 * layout and wires the buttons and the field. setStickerText binds a sticker and fills the field.
 * The confirm button or the keyboard's Done action then calls setTextFinish, which hands the text
 * to the listener and closes the dialog.
 */
package com.albeRen.tools.ui

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.albeRen.R

class StickerTextDialog(context: Context) :
    Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
    private var stickerTextView: StickerTextView? = null
    private lateinit var stickerTextListener: StickerTextListener

    init {
        setContentView(R.layout.dialog_sticker_text)
        setListen()
    }

    private fun setListen() {
        // Cancel closes the dialog without calling the listener.
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { setTextFinish() }
        findViewById<EditText>(R.id.ed_text)
            .setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setTextFinish()
                    return@setOnEditorActionListener true
                }
                false
            }
        findViewById<EditText>(R.id.ed_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The confirm button is visible only while the field holds at least one character;
                // IME Done still confirms an empty field.
                findViewById<TextView>(R.id.tv_confirm).visibility =
                    if (s.length > 0) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun setTextFinish() {
        // The listener fires only once a sticker has been bound, and dismiss runs either way.
        // Because stickerTextListener is lateinit, confirming with a bound sticker before
        // setStickerTextListener throws.
        if (stickerTextView != null) stickerTextListener.onCompleted(
            stickerTextView!!,
            findViewById<EditText>(R.id.ed_text).text.toString()
        )
        dismiss()
    }

    override fun show() {
        super.show()
        // The keyboard request runs 500 ms after super.show, on the looper of the thread that
        // called show.
        Handler().postDelayed({
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(findViewById<EditText>(R.id.ed_text), 0)
        }, 500)
    }

    override fun dismiss() {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // This runs before super.dismiss, while the field is still attached and windowToken refers
        // to the dialog's window.
        inputMethodManager.hideSoftInputFromWindow(findViewById<EditText>(R.id.ed_text).windowToken, 0)
        super.dismiss()
    }

    fun setStickerTextListener(stickerTextListener: StickerTextListener) {
        this.stickerTextListener = stickerTextListener
    }

    fun setStickerText(stickerTextView: StickerTextView) {
        this.stickerTextView = stickerTextView
        // If the sticker still shows the placeholder string, the field starts empty. Otherwise it
        // gets the sticker's text, with the cursor at the end.
        if (stickerTextView.text == "雙擊輸入文字") {
            findViewById<EditText>(R.id.ed_text).setText("")
        } else {
            findViewById<EditText>(R.id.ed_text).setText(stickerTextView.text)
            findViewById<EditText>(R.id.ed_text).setSelection(findViewById<EditText>(R.id.ed_text).length())
        }
    }

    interface StickerTextListener {
        fun onCompleted(stickerTextView: StickerTextView, text: String)
    }
}
