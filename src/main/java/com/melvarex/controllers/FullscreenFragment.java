/*
 * A full-screen dialog fragment that shows a toolbar layout and places a child fragment into its
 * content area. The caller sets the window animation style through newInstance and calls
 * setChildFragment before showing the dialog. onCreateDialog then commits the child into
 * content_layout, and onCreateView inflates the layout, connects its back action to dismissal and
 * applies the title and color. Only the title and the color are written to saved state. Window
 * animations are switched off in onPause and put back 500 ms after onResume, and on API 35 and up
 * the system bar insets are split between the toolbar and the content.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.views.plus.FullscreenFragmentLayout;
import com.melvarex.views.widget.BackPressedCallback;
import com.tordarex.grimper.R;

public class FullscreenFragment extends AppCompatDialogFragment {

    /**
     * Marks "no window animation": when styleId equals -1, onCreateDialog and onResume leave
     * windowAnimations alone, and onPause passes this value to setWindowAnimations.
     */
    public static final int NO_ANIMATION = -1;
    /**
     * Window animation style resource; it is set only through newInstance and is not written to
     * the saved bundle.
     */
    private int styleId;
    /**
     * Null until onCreateView runs, which is why addToolbarButton checks it first.
     */
    FullscreenFragmentLayout fullscreenFragmentLayout;
    private String fragmentTitle;
    //0 signifie defaut
    private int fragmentColor;
    /**
     * Dismisses with state loss allowed, so the back action still works after the host has saved
     * its state.
     */
    private final BackPressedCallback backPressedCallback = () -> dismissAllowingStateLoss();
    private Fragment childFragment;

    public static FullscreenFragment newInstance(int styleId) {
        FullscreenFragment fullscreenFragment = new FullscreenFragment();
        fullscreenFragment.styleId = styleId;
        return fullscreenFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fields set by setChildFragment and setColor are gone after recreation, so the title and
        // color come back from the bundle written in onSaveInstanceState.
        if (savedInstanceState != null) {
            fragmentTitle = savedInstanceState.getString("fragmentTitle");
            fragmentColor = savedInstanceState.getInt("fragmentColor");
        }
        fullscreenFragmentLayout = (FullscreenFragmentLayout) inflater.inflate(R.layout.full_screen_fragment_layout, container, false);
        fullscreenFragmentLayout.setBackPressedCallback(backPressedCallback);
        fullscreenFragmentLayout.setTitle(fragmentTitle);
        // A stored 0 means the color was never set, so the layout keeps its own default title
        // color.
        if (fragmentColor != 0) {
            fullscreenFragmentLayout.setTitleColor(fragmentColor);
        }
        return fullscreenFragmentLayout;
    }

    /**
     * Buttons requested before onCreateView are dropped because the layout does not exist yet.
     */
    public void addToolbarButton(int id, int icon, String description, MenuItem.OnMenuItemClickListener menuItemClickListener) {
        if (fullscreenFragmentLayout != null) {
            fullscreenFragmentLayout.addToolbarButton(id, icon, description, menuItemClickListener);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fragmentTitle", fragmentTitle);
        outState.putInt("fragmentColor", fragmentColor);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Only API 35 and up get this inset handling; older versions keep the dialog's default
        // fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                Window window = dialog.getWindow();
                if (window != null) {
                    // On android 15, enabled edge to edge, that means status/navigation bars will be transparent
                    // dialog content starts at the top & the bottom of the window
                    // Let's adapt it to take care of navigation bar insets & become edge to edge compatible
                    WindowCompat.setDecorFitsSystemWindows(window, false);

                    // android content correspond à la vue principale d'un dialogfragment, c'est là où les insets "système" sont appliqués par défaut
                    View rootView = window.getDecorView().findViewById(android.R.id.content);
                    // Both views are looked up inside the window content; if either one is
                    // missing, no listener is installed.
                    View content = rootView.findViewById(R.id.content_layout);
                    View toolBar = rootView.findViewById(R.id.toolbar);
                    if (content != null && toolBar != null) {
                        // The system bar insets are split between the two views: the toolbar takes
                        // the top and side insets, and the content takes the side and bottom
                        // insets, each keeping its other padding. With top 24 and bottom 48, the
                        // toolbar gets 24 top padding and the content gets 48 bottom padding.
                        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
                            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                            content.setPadding(insets.left, content.getPaddingTop(), insets.right, insets.bottom);
                            toolBar.setPadding(insets.left, insets.top, insets.right, toolBar.getPaddingBottom());

                            // The insets are returned unconsumed, so child views still receive
                            // them.
                            return windowInsets;
                        });
                        // Asks for the insets now, so the listener runs without waiting for the
                        // next inset change.
                        ViewCompat.requestApplyInsets(rootView);
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Turns window animations off while paused; onResume turns them back on after a delay.
        requireDialog().getWindow().setWindowAnimations(NO_ANIMATION);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // Restore the window animations after a short delay
        requireView().postDelayed(() -> {
            if (getDialog() == null) {
                // Dialog went away, unlikely but good to check
                return;
            }
            // Runs 500 ms after resume; the check above covers a dialog that was dismissed during
            // that wait.
            if (NO_ANIMATION != styleId) {
                requireDialog().getWindow().setWindowAnimations(styleId);
            }
        }, 500);
    }

    /**
     * Must be called before the dialog is created: onCreateDialog reads the child, and
     * onCreateView reads the title.
     */
    public void setChildFragment(Fragment fragment, String title) {
        this.childFragment = fragment;
        this.fragmentTitle = title;
    }

    /**
     * The color is kept for onCreateView and for saved state, and it is applied at once if the
     * view already exists.
     */
    public void setColor(int color) {
        this.fragmentColor = color;
        View view = getView();
        if (view instanceof FullscreenFragmentLayout) {
            ((FullscreenFragmentLayout) view).setTitleColor(color);

        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The child replaces content_layout in the child fragment manager and goes on its back
        // stack; commit schedules the transaction instead of running it at once.
        if (childFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.content_layout, childFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to come before any content is set on the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (NO_ANIMATION != styleId) {
            dialog.getWindow().getAttributes().windowAnimations = styleId;
        }

        return dialog;
    }

}
