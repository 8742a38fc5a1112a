package sf;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The play screen's options menu. TODO(issue 7)
 */
public class OptionsMenuFragment extends Fragment {

    public static OptionsMenuFragment newInstance(int theme) {
        return new OptionsMenuFragment();
    }

    public void showMenu(View anchor) {
    }

    public void checkGhostImage() {
    }

    public void uncheckGhostImage() {
    }

    public void uncheckPreview() {
    }
}
