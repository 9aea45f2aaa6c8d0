/*
 * Lets the user pick or type a security question and answer it, either to store it with a new
 * password, to replace the stored one, or to prove knowledge of it and go on to reset the
 * password. onCreateView binds the views for the current state and fills the question list;
 * uiHandler then shows the spinner. Choosing an entry in the popup either selects a stored
 * question or reveals the custom-question input. Submitting saves through DataSource, after first
 * inserting a custom question on a background thread when one was typed. In state 2 it checks the
 * answer and swaps in the unlock fragment.
 */
package com.alsatec.privatesystem.applock.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alsatec.privatesystem.R;
import com.alsatec.privatesystem.applock.pattern.DataSource;
import com.alsatec.privatesystem.applock.pattern.KeyboardHelper;
import com.alsatec.privatesystem.applock.pattern.PasswordSettings;
import com.alsatec.privatesystem.applock.pattern.PatternFragment;
import com.alsatec.privatesystem.applock.pattern.SecurityQuestion;
import com.alsatec.privatesystem.applock.pattern.SecurityQuestionDao;
import com.alsatec.privatesystem.applock.service.UnlockModeManager;
import com.alsatec.privatesystem.widget.SuperSpinner;
import com.alsatec.tools_privacyspacy.utils.ActivityCollector;
import com.alsatec.tools_privacyspacy.utils.ForegroundAppHelper;

import java.util.ArrayList;

/**
 * Fragment to set or answer the security question used to retrieve the password
 */
public class SecurityFragment extends Fragment implements View.OnClickListener, UnlockActivity.BackHandler, SuperSpinner.SpinnerPopListener {
    /**
     * Set from getActivity() in onCreateView and cast to Activity or UnlockActivity by the click
     * paths, so the fragment must be attached before any of them run.
     */
    private Context context;

    /**
     * Stored questions in the same order as the first entries of questionAdapter, so an adapter
     * position p below questions.size() maps to questions.get(p).
     */
    private ArrayList<SecurityQuestion> questions;
    private TextView questionTitle;
    private EditText questionInput;
    private TextView hintView;
    private SuperSpinner questionSpinner;
    private TextView answerTitle;
    private EditText answerInput;
    private Button submitButton;
    private Button omitButton;
    private DataSource dataSource;
    private TextView setQuestionView;
    /**
     * Last position picked in the popup; it stays 0 if the user never opens it, so isAnswerCorrect
     * then compares the first adapter entry.
     */
    private int selectedPosition;

    private String question;
    private Toast toast;
    /**
     * Null until a stored question is picked or a custom one is saved; createNewUser falls back to
     * the first stored question when it is still null.
     */
    private SecurityQuestion selectedQuestion;
    /**
     * 1 stores a question with a new password, 2 checks the answer to the saved question, 9 and 10
     * replace the question on the saved record; it stays 1 when no arguments are given.
     */
    private int securityState = 1;
    /**
     * Decides whether the omit button shows, what omit does, and where launchMainActivity goes.
     */
    private int enterMode;
    private QuestionAdapter questionAdapter;
    /**
     * A fresh record until openDataSource replaces it with the stored one in states 2, 9 and 10;
     * state 1 always fills and saves this fresh record.
     */
    private PasswordSettings securityRecord = PasswordSettings.create();
    private String password;
    /**
     * Shared by the question and answer inputs, capping each at 10 characters.
     */
    private InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(10);

    public static SecurityFragment newInstance() {
        return new SecurityFragment();
    }

    /**
     * Holds the question texts followed by the trailing custom-question label added in
     * buildQuestionNames.
     */
    private class QuestionAdapter extends ArrayAdapter<String> {

        public QuestionAdapter(Context context) {
            super(context, R.layout.question_item_layout);
        }
    }

    public SecurityFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The password is read only in state 1, the state that builds a new record around it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            securityState = bundle.getInt("security_state");
            if (securityState == 1) {
                password = bundle.getString("security_password");
            }
            enterMode = bundle.getInt("enter_mode", 0);
            Log.d("SecurityFragment", "onCreate: mCurrState:" + securityState + " mCurrMode:" + enterMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SecurityFragment", "onCreateView: ");
        View rootView = inflater.inflate(R.layout.guard_question_layout, container, false);
        context = getActivity();
        // States 2, 9 and 10 load the stored record first; state 2 also switches the hint and
        // shows the saved-question view.
        if (securityState == 1) {
            bindQuestionViews(rootView);
        } else if (securityState == 2) {
            openDataSource();
            bindQuestionViews(rootView);
            bindAnswerViews(rootView);
        } else if ((securityState == 9 || securityState == 10)) {
            Log.d("SecurityFragment", "onCreateView: 9,10");
            openDataSource();
            bindQuestionViews(rootView);
        }
        // Created after the views are bound and filled by loadQuestions; the spinner only gets it
        // when message 2 is handled.
        questionAdapter = new QuestionAdapter(context);
        loadQuestions();

        // Registering here makes UnlockActivity.onBackPressed route the back key to popBack.
        if (context instanceof UnlockActivity) {
            ((UnlockActivity) context).setBackHandler(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // State 1 never calls openDataSource, so this is the only place dataSource is assigned
        // before the submit and omit paths call savePasswordSettings on it.
        dataSource = DataSource.getInstance(context);
    }

    private void bindQuestionViews(View rootView) {
        questionTitle = (TextView) rootView.findViewById(R.id.txt_question_title);
        questionTitle.setText(getString(R.string.select_security_question_type));

        questionInput = (EditText) rootView.findViewById(R.id.edittext_question_input);
        questionInput.setOnClickListener(this);
        questionInput.setFilters(new InputFilter[]{lengthFilter});

        hintView = (TextView) rootView.findViewById(R.id.txt_lock_hint);
        hintView.setText(getString(R.string.set_security_question));

        questionSpinner = (SuperSpinner) rootView.findViewById(R.id.question_spinner);
        questionSpinner.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
                R.drawable.ic_menu_down, 0);
        questionSpinner.setOnPopItemClickListener(this);

        answerTitle = (TextView) rootView.findViewById(R.id.txt_answer_title);
        answerInput = (EditText) rootView.findViewById(R.id.edittext_answer);
        answerInput.setFilters(new InputFilter[]{lengthFilter});

        submitButton = (Button) rootView.findViewById(R.id.btn_submit_answer);
        submitButton.setOnClickListener(this);

        omitButton = (Button) rootView.findViewById(R.id.btn_omit_answer);
        omitButton.setOnClickListener(this);

        // Omit is offered only for enter modes 7 to 10; every other mode leaves its layout
        // visibility untouched.
        if (enterMode == 7
                || enterMode == 8
                || enterMode == 9
                || enterMode == 10) {
            omitButton.setVisibility(View.VISIBLE);
        }

        /**
         * Show keyboard
         */
        answerInput.requestFocus();
        KeyboardHelper.showSoftInput((Activity) context, answerInput, 400);
    }

    private void bindAnswerViews(View rootView) {
        questionTitle = (TextView) rootView.findViewById(R.id.txt_question_title);
        hintView = (TextView) rootView.findViewById(R.id.txt_lock_hint);
        // Overrides the hint text bindQuestionViews set just before, so state 2 asks for the
        // answer instead.
        hintView.setText(R.string.answer_question_title);

        // Shown only in state 2; isAnswerCorrect reads its text only for logging.
        showSetQuestionView(rootView);
        focusAnswerInput(rootView);
    }

    private void focusAnswerInput(View rootView) {
        // Looks up the same answer field bindQuestionViews already bound and asks for the keyboard
        // again.
        answerInput = (EditText) rootView.findViewById(R.id.edittext_answer);
        answerInput.requestFocus();
        KeyboardHelper.showSoftInput((Activity) context, answerInput, 400);
    }

    private void showSetQuestionView(View rootView) {
        setQuestionView = (TextView) rootView.findViewById(R.id.txtview_seted_question);
        setQuestionView.setVisibility(View.VISIBLE);
    }

    @Override
    public void popBack(FragmentManager fm) {
        // Works because UnlockActivity.replaceFragment adds this fragment to the back stack, so
        // popping returns to the previous content.
        fm.popBackStack();
    }

    /**
     * A failure is only logged, which leaves securityRecord at its initial fresh value and
     * dataSource possibly unopened.
     */
    private void openDataSource() {
        Log.d("SecurityFragment", "openDataSource");
        dataSource = DataSource.getInstance(context);
        try {
            dataSource.open();
            securityRecord = dataSource.loadPasswordSettings();
        } catch (Exception e) {
            Log.e("SecurityFragment", "onPostExecute: ", e);
        }
    }

    /**
     * Reads the questions synchronously, then posts message 2 so the spinner receives the filled
     * adapter after onCreateView has returned.
     */
    private void loadQuestions() {
        Log.d("SecurityFragment", "startLoadQuestionsTask: ");
        SecurityQuestionDao dao = new SecurityQuestionDao(context);
        dao.open();
        questions = dao.getAll();
        ArrayList<String> adapterList = buildQuestionNames(questions);
        questionAdapter.addAll(adapterList);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * With three stored questions, the result has four names and the custom label sits at position
     * 3.
     */
    private ArrayList<String> buildQuestionNames(ArrayList<SecurityQuestion> list) {
        ArrayList<String> names = new ArrayList<>();
        for (SecurityQuestion question : list) {
            names.add(question.getContent());
        }
        names.add(getString(R.string.set_custom_question));
        return names;
    }

    private void showSpinner() {
        questionSpinner.setAdapter(questionAdapter);
        questionSpinner.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The popup opens only on a tap within 1000 ms of the previous one: taps at 0 and 600
            // ms open it, taps at 0 and 1500 ms do not. The keyboard is hidden first and the popup
            // opens 300 ms later.
            case R.id.edittext_question_input:
                if (isRecentClick(v)) {
                    hideKeyboard();
                    questionSpinner.postDelayed(spinnerTask, 300L);
                }
                break;

            case R.id.btn_submit_answer:
                // States 9 and 10 save through submitWithoutQuestion; states 1 and 2 go through
                // submitAnswer.
                if (securityState == 9 || securityState == 10) {
                    submitWithoutQuestion();
                } else {
                    submitAnswer();
                }
                break;

            case R.id.btn_omit_answer:
                // Modes 6 and 7 save the password without a question, modes 9 and 10 close the
                // activity, and any other mode returns to the previous fragment.
                if (enterMode == 6 || enterMode == 7) {
                    completeSetup();
                } else if (enterMode == 9 || enterMode == 10) {
                    ((Activity) context).finish();
                } else {
                    FragmentManager fm = getFragmentManager();
                    fm.popBackStack();
                }
                break;

        }
    }

    private Runnable spinnerTask = new Runnable() {
        @Override
        public void run() {
            // Simulating a click is what opens the SuperSpinner popup.
            questionSpinner.performClick();
        }
    };


    @Override
    public void onPopItemClick(SuperSpinner spinner, int position, long id) {
        Log.d("SecurityFragment", "onPopItemClick,position=" + position);
        selectedPosition = position;
        // Position 3 of four entries is the custom label, so it shows the text input; any lower
        // position hides it and selects the matching stored question.
        if (isCustomQuestion(position)) {
            showCustomInput();
        } else {
            questionInput.setVisibility(View.INVISIBLE);
            selectedQuestion = questions.get(position);
        }
    }

    @Override
    public void onPopStateChange(int state) {
        Log.d("dddd", "OnPopStateChange,state=" + state);
        Drawable drawable = null;
        // State 0 is treated as popup open: the arrow points up and the answer controls are
        // hidden; any other value restores them.
        if (state == 0) {
            drawable = getResources().getDrawable(R.drawable.ic_menu_up);
        } else {
            drawable = getResources().getDrawable(R.drawable.ic_menu_down);
        }
        // setCompoundDrawables draws nothing useful unless bounds are set, so the intrinsic size
        // is applied first.
        int drawableHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawableHeight);
        questionSpinner.setCompoundDrawables(null, null, drawable, null);
        updateAnswerVisibility(state);
    }

    private void updateAnswerVisibility(int state) {
        answerTitle.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
        answerInput.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
        submitButton.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
        // Only the modes that offer omit (see bindQuestionViews) show it again.
        if (enterMode == 7 || enterMode == 8 || enterMode == 9 || enterMode == 10) {
            omitButton.setVisibility(state == 0 ? View.INVISIBLE : View.VISIBLE);
        }
        if (state == 0) {
            hideAnswerKeyboard();
        }
    }

    private boolean isCustomQuestion(int position) {
        // Matches by text, so a stored question whose text equals the custom label would also open
        // the custom input.
        return questionAdapter.getItem(position).equals(getString(R.string.set_custom_question));
    }

    private void showCustomInput() {
        // Clears the spinner's label so the typed question in questionInput stands in its place.
        questionSpinner.setText("");
        questionInput.setVisibility(View.VISIBLE);
        KeyboardHelper.showSoftInput((Activity) context, questionInput, 500);
    }

    private void submitAnswer() {
        Log.d("SecurityFragment", "submitAnswerClicked: mCurrState:" + securityState);
        switch (securityState) {
            case 1:
                // The answer must be non-empty, and the custom question must be non-empty only
                // while its input is shown.
                if (isAnswerEmpty() || isCustomInputEmpty()) {
                    showCannotSubmitToast();
                } else {
                    // A visible custom input means a typed question, which must be inserted first;
                    // createNewUser then runs from message 3 with the saved row.
                    if (questionInput.isShown()) {
                        insertCustomQuestion();
                    } else {
                        createNewUser();
                    }
                }
                break;

            case 2:
                if (isAnswerCorrect()) {
                    hideAnswerKeyboard();
                    // On a correct answer, unlock mode 1 opens the pattern screen and any other
                    // mode opens the digit screen. Either gets retrieve_password=true and is added
                    // on top of this fragment's back stack.
                    Fragment fragment = null;
                    int mode = UnlockModeManager.getInstance().getUnlockMode(context);
                    if (mode == 1) {
                        fragment = PatternFragment.newInstance();
                    } else {
                        fragment = DigitalFragment.newInstance();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("enter_mode", enterMode);
                    bundle.putBoolean("retrieve_password", true);
                    fragment.setArguments(bundle);
                    ((UnlockActivity) context).replaceFragment(fragment, "SecurityFragment");
                } else {
                    // showToast reuses one Toast, so repeated wrong answers replace its text
                    // instead of queueing new toasts.
                    showToast(getString(R.string.answer_not_correct));
                }
                break;
        }
    }

    private boolean isCustomInputEmpty() {
        // A hidden custom input never blocks submission, whatever text it holds.
        return questionInput.isShown() && questionInput.getText().toString().isEmpty();
    }

    private boolean isAnswerEmpty() {
        return answerInput.getText().toString().isEmpty();
    }

    private void insertCustomQuestion() {
        // The database insert runs off the main thread; the result comes back through uiHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String content = questionInput.getText().toString();
                SecurityQuestion question = new SecurityQuestion(0L, content);
                SecurityQuestionDao dao = new SecurityQuestionDao(context);
                dao.open();
                long newId = dao.insert(question);
                // An id of -1 means the insert failed; the thread then ends without a message, so
                // nothing is saved.
                if (newId != -1L) {
                    selectedQuestion = dao.getQuestion(newId);
                    uiHandler.sendEmptyMessage(3);
                }
            }
        }).start();
    }

    private boolean isAnswerCorrect() {
        String answer = answerInput.getText().toString();
        question = questionAdapter.getItem(selectedPosition);
        // The last adapter position is the custom label, so the typed text is compared instead of
        // the label.
        if (selectedPosition == questionAdapter.getCount() - 1) {
            question = questionInput.getText().toString();
        }
        String verificationQuestion = securityRecord.getQuestion();
        String verificationAnswer = securityRecord.getAnswer();
        boolean flag = false;
        // Returns false when the stored record has no question or answer; otherwise both must
        // match exactly, case included.
        if (verificationQuestion != null && verificationAnswer != null) {
            Log.d("SecurityFragment", "IsCorrectAnswerForSecurtyQuestion: mQuestion=" + question);
            Log.d("SecurityFragment", "IsCorrectAnswerForSecurtyQuestion: mQuestion=" + setQuestionView.getText().toString());
            flag = verificationQuestion.equals(question)
                    && verificationAnswer.equals(answer);
        }
        return flag;
    }

    private void submitWithoutQuestion() {
        // Applies the same input checks as state 1; updateExistingUser then saves onto the loaded
        // record instead of creating a new one.
        if (isAnswerEmpty() || isCustomInputEmpty()) {
            showCannotSubmitToast();
        } else {
            if (questionInput.isShown()) {
                insertCustomQuestion();
            } else {
                createNewUser();
            }
        }
    }

    private void completeSetup() {
        // Saves the password with no question, disabled, then returns RESULT_OK to the caller.
        securityRecord.setUserId(0);
        securityRecord.setPassword(password);
        securityRecord.setEnabled(false);
        dataSource.savePasswordSettings(securityRecord);

        ForegroundAppHelper.setNeedLockUi(context, true);
        ((Activity) context).setResult(Activity.RESULT_OK);
        ((Activity) context).finish();
    }

    private void createNewUser() {
        Log.d("SecurityFragment", "createNewUser mSelectedQuestion" + selectedQuestion);
        // With no pick yet, the first stored question is used; with no stored questions, the
        // submit is refused.
        if (selectedQuestion == null) {
            if (questions == null || questions.size() == 0) {
                showCannotSubmitToast();
                return;
            }
            selectedQuestion = questions.get(0);
        }
        // States 9 and 10 are handled entirely by updateExistingUser; only other states build a
        // new record with user id 0 and launch the main screen.
        if (!updateExistingUser()) {
            securityRecord.setUserId(0);
            securityRecord.setPassword(password);
            securityRecord.setQuestionId(selectedQuestion.getId());
            securityRecord.setQuestion(selectedQuestion.getContent());
            securityRecord.setAnswer(answerInput.getText().toString());
            securityRecord.setEnabled(false);
            dataSource.savePasswordSettings(securityRecord);
            ForegroundAppHelper.setHasAppQuestion(context, true);
            launchMainActivity();
        }
    }

    private boolean updateExistingUser() {
        boolean flag = false;
        if (securityState == 9 || securityState == 10) {
            // Only the question fields change; the loaded password and other fields are kept.
            securityRecord.setQuestionId(selectedQuestion.getId());
            securityRecord.setQuestion(selectedQuestion.getContent());
            securityRecord.setAnswer(answerInput.getText().toString());
            dataSource.savePasswordSettings(securityRecord);
            flag = true;
            ForegroundAppHelper.setHasAppQuestion(context, true);
            ((Activity) context).finish();
        }
        return flag;
    }

    public void launchMainActivity() {
        Log.d("SecurityFragment", "launchMainActivity mCurrMode" + enterMode);
        ForegroundAppHelper.setNeedLockUi(context, true);
        // Modes 6 and 7 hand RESULT_OK back to the caller; other modes open AppLockActivity and
        // close every lock activity first.
        if (enterMode == 6
                || enterMode == 7) {
            ((Activity) context).setResult(Activity.RESULT_OK);
        } else {
            Intent intent = new Intent(context, AppLockActivity.class);
            startActivity(intent);
            ActivityCollector.finishLockActivities();
        }
        ((Activity) context).finish();
    }

    private void showCannotSubmitToast() {
        Toast.makeText(context, R.string.cannot_submit_question, Toast.LENGTH_SHORT).show();
    }

    private void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    private boolean isRecentClick(View view) {
        boolean isRecentClick = false;
        // The tap time is stored in the view's tag and refreshed on every tap, so taps at 0, 1500
        // and 2100 ms open the popup on the third.
        Long currTime = System.currentTimeMillis();
        if (view.getTag() instanceof Long) {
            Long lastTime = (Long) view.getTag();
            if (currTime - lastTime < 1000L) {
                isRecentClick = true;
            }
            view.setTag(currTime);
        } else {
            view.setTag(currTime);
            isRecentClick = false;
        }
        return isRecentClick;
    }


    private void hideKeyboard() {
        // Does nothing when no view has focus, since the keyboard is hidden through the focused
        // view's window token.
        if (((Activity) context).getCurrentFocus() != null) {
            InputMethodManager imm =
                    (InputMethodManager) context.getApplicationContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    ((Activity) context).getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void hideAnswerKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(answerInput.getWindowToken(), 0);

    }

    // 2: questions loaded, 3: custom question saved
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.w("SecurityFragment", "handleMessage: msg.what:" + msg.what);
            switch (msg.what) {
                case 2:
                    showSpinner();
                    break;
                case 3:
                    createNewUser();
                    break;
            }
        }
    };

}
