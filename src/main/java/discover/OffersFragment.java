/*
 * onCreateView inflates the tab, wires an inline adapter to the offers list and calls loadOffers,
 * which asks the API for page 1 asynchronously. The callback replaces the list's contents,
 * refreshes the adapter and shows the empty text when nothing came back. A failed call also shows
 * the empty text. The adapter and the callback share the one offers list, and each change the
 * callback makes to it is followed by a refresh.
 */
package discover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.ApiClientFactory;

import com.quaribex.video.livechat.lite.R;
import com.quaribex.video.livechat.lite.model.offer.OfferListModel;

import java.util.ArrayList;
import java.util.List;

import images.ImageLoader;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** The Offers tab (the offer wall): the list from /v1/offers, first page. */
public class OffersFragment extends Fragment {
    /**
     * Final and changed only in place, so the adapter's reads always see the current contents.
     */
    private final List<OfferListModel> offers = new ArrayList<>();
    private RecyclerView.Adapter<OfferHolder> adapter;
    private TextView emptyText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offers, container, false);
        emptyText = view.findViewById(R.id.offers_empty);
        RecyclerView list = view.findViewById(R.id.offers_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<OfferHolder>() {
            @NonNull
            @Override
            public OfferHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new OfferHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull OfferHolder holder, int position) {
                OfferListModel offer = offers.get(position);
                holder.title.setText(offer.getTitle());
                holder.description.setText(offer.getDescription());
                if (offer.getImg() != null) ImageLoader.loadImage(holder.image, offer.getImg());
            }

            @Override
            public int getItemCount() {
                return offers.size();
            }
        };
        list.setAdapter(adapter);
        loadOffers();
        return view;
    }

    private void loadOffers() {
        // Only page 1 is requested; this fragment loads no later pages.
        ApiClientFactory.buildApiService().getOffers(1).enqueue(new Callback<List<OfferListModel>>() {
            @Override
            public void onResponse(Call<List<OfferListModel>> call, Response<List<OfferListModel>> response) {
                // Clearing first makes a reload replace the items instead of appending to them.
                // Retrofit gives a non-2xx reply a null body, so such a reply also ends with an
                // empty list and the empty text shown.
                offers.clear();
                if (response.body() != null) offers.addAll(response.body());
                adapter.notifyDataSetChanged();
                emptyText.setVisibility(offers.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<List<OfferListModel>> call, Throwable t) {
                // Items from an earlier load stay in the list; only the empty text is made
                // visible.
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Looks up the three views once per holder, so binding does no findViewById.
     */
    static class OfferHolder extends RecyclerView.ViewHolder {
        final TextView title, description;
        final ImageView image;

        OfferHolder(View view) {
            super(view);
            title = view.findViewById(R.id.offer_title);
            description = view.findViewById(R.id.offer_description);
            image = view.findViewById(R.id.offer_image);
        }
    }
}
