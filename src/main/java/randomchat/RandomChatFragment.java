/*
 * Each of three buttons starts RandomCallActivity with a fixed int under GENDER: random_any gives
 * 0, random_female 1 and random_male 2. The fragment keeps no state, and every tap starts a new
 * call screen.
 */
package randomchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.activities.RandomCallActivity;

/**
 * The Random Chat tab: the user picks whom to meet (anyone, women or men) and the random call
 * starts with that choice as RandomCallActivity's GENDER (0, 1 or 2).
 */
public class RandomChatFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_random_chat, container, false);
        view.findViewById(R.id.random_any).setOnClickListener(v -> startRandomCall(0));
        view.findViewById(R.id.random_female).setOnClickListener(v -> startRandomCall(1));
        view.findViewById(R.id.random_male).setOnClickListener(v -> startRandomCall(2));
        return view;
    }

    /**
     * requireContext throws when the fragment is detached; the clicks come only from its attached
     * view.
     */
    private void startRandomCall(int gender) {
        Intent intent = new Intent(requireContext(), RandomCallActivity.class);
        intent.putExtra(RandomCallActivity.GENDER, gender);
        startActivity(intent);
    }
}
