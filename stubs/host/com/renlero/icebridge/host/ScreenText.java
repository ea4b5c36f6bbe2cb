package com.renlero.icebridge.host;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.compose.ui.geometry.Rect;

import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.state.ToggleableState;
import androidx.compose.ui.text.AnnotatedString;

import kotlin.jvm.functions.Function0;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper on the Robolectric host (not part of the app), for AppStart and the screen tests:
 * reads what a screen shows (view texts and Compose text semantics) and taps what shows a text.
 */
public final class ScreenText {
    private ScreenText() {
    }

    public static List<String> of(Activity activity) {
        return of(activity.getWindow().getDecorView());
    }

    /** The texts of the dialog shown last, or an empty list when none is showing. */
    public static List<String> ofDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? of(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    public static List<String> of(View root) {
        List<String> out = new ArrayList<>();
        walk(root, out);
        return out;
    }

    /** The dialog showing now, else the activity's window: where a finger's tap lands first. */
    public static View front(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /**
     * Clicks the view or Compose node that shows the text or has it as content description, or its
     * clickable parent; "LABEL=TEXT" types TEXT into the text field showing LABEL (its label or its
     * current text). False if nothing shows it.
     */
    public static boolean tap(View root, String text) {
        int split = text.indexOf('=');
        if (split > 0) {
            SemanticsNode field = field(root, text.substring(0, split));
            return field != null && field.getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction()
                    .invoke(new AnnotatedString(text.substring(split + 1), Collections.emptyList(), Collections.emptyList()));
        }
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || root.getContentDescription() != null && text.contentEquals(root.getContentDescription())) {
            for (View view = root; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) {
                if (view.isClickable()) {
                    return view.performClick();
                }
                if (view instanceof RootForTest) {
                    // A view inside Compose (an AndroidView): the clickable node under its centre.
                    int[] at = new int[2];
                    root.getLocationInWindow(at);
                    return click(clickableAt(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(),
                            at[0] + root.getWidth() / 2f, at[1] + root.getHeight() / 2f));
                }
            }
        }
        if (root instanceof RootForTest
                && tap(((RootForTest) root).getSemanticsOwner().getUnmergedRootSemanticsNode(), text, null)) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tap(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean tap(SemanticsNode node, String text, SemanticsNode clickable) {
        SemanticsConfiguration config = node.getConfig();
        if (config.contains(SemanticsActions.INSTANCE.getOnClick())) {
            clickable = node;
        }
        if (clickable != null && (shows(config, SemanticsProperties.INSTANCE.getText(), text)
                || shows(config, SemanticsProperties.INSTANCE.getContentDescription(), text))) {
            return click(clickable);
        }
        for (SemanticsNode child : node.getChildren()) {
            if (tap(child, text, clickable)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(SemanticsConfiguration config,
            androidx.compose.ui.semantics.SemanticsPropertyKey<? extends List<?>> key, String text) {
        if (config.contains(key)) {
            for (Object shown : config.get(key)) {
                if (text.equals(shown.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean click(SemanticsNode node) {
        Function0<Boolean> action = node == null ? null
                : node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction();
        return action != null && action.invoke();
    }

    private static SemanticsNode clickableAt(SemanticsNode node, float x, float y) {
        Rect bounds = node.getBoundsInWindow();
        if (x < bounds.getLeft() || x > bounds.getRight() || y < bounds.getTop() || y > bounds.getBottom()) {
            return null;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode hit = clickableAt(child, x, y);
            if (hit != null) return hit;
        }
        return node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) ? node : null;
    }

    /** The Compose text field under the view whose label or current text is the text, or null. */
    private static SemanticsNode field(View view, String text) {
        SemanticsNode found = view instanceof RootForTest
                ? field(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), text) : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = field(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static SemanticsNode field(SemanticsNode node, String text) {
        SemanticsConfiguration config = node.getConfig();
        if (config.contains(SemanticsActions.INSTANCE.getSetText())) {
            List<String> shown = new ArrayList<>();
            collect(node, shown);
            if (shown.contains(text) || config.contains(SemanticsProperties.INSTANCE.getEditableText())
                    && text.equals(config.get(SemanticsProperties.INSTANCE.getEditableText()).getText())) {
                return node;
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = field(child, text);
            if (found != null) return found;
        }
        return null;
    }

    private static void walk(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText() + (view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : ""));
        }
        if (view instanceof RootForTest) {
            collect(((RootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                walk(group.getChildAt(i), out);
            }
        }
    }

    private static void collect(SemanticsNode node, List<String> out) {
        SemanticsConfiguration config = node.getConfig();
        int first = out.size();
        if (config.contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString text : config.get(SemanticsProperties.INSTANCE.getText())) {
                out.add(text.getText());
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            collect(child, out);
        }
        // A switch or checkbox row: its state beside its title.
        if (config.contains(SemanticsProperties.INSTANCE.getToggleableState()) && out.size() > first) {
            out.set(first, out.get(first) + (config.get(SemanticsProperties.INSTANCE.getToggleableState())
                    == ToggleableState.On ? " [on]" : " [off]"));
        }
    }
}
