package sf;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The play screen's main menu: home, share, rate, tutorial, exit. TODO(issue 7)
 */
public class MainMenuFragment extends Fragment {

    public static MainMenuFragment newInstance(int theme) {
        return new MainMenuFragment();
    }

    public void showMenu(View anchor) {
    }

    public void goHome() {
    }

    public void share() {
    }

    public void rate(boolean fromMenu) {
    }

    public void exit(boolean confirm, boolean fromMenu) {
    }
}
