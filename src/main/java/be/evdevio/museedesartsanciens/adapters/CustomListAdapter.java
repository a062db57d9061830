/*
 * Supplies the rows of a list view from a list of structure items, with one extra quiz row after
 * them when addQuizCell is set. getCount adds that row, getItem returns null for its position, and
 * getView treats a null item as the quiz row. An item row takes its thumbnail from a local file
 * first, or from the network when online, else it stays empty. Art items that carry a question
 * also get a question icon tinted by the saved quiz result. Rows are recycled views, so getView
 * sets the visibility and tint of the views it uses instead of trusting the inflated defaults.
 */
package be.evdevio.museedesartsanciens.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.database.DbUtils;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.StructureItem;
import be.evdevio.museedesartsanciens.network.NetworkManager;
import be.evdevio.museedesartsanciens.quizz.QuizzUtils;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {

    private ArrayList<StructureItem> dataSource;
    public static String TAG = "CustomListAdapter";
    private LayoutInflater inflater;
    /**
     * When true, one row past the data is counted and drawn as the quiz row; the list picks up a
     * change only when it re-reads the count.
     */
    public boolean addQuizCell = false;

    public CustomListAdapter(Context context, ArrayList<StructureItem> items) {
        super();
        dataSource = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(dataSource != null && dataSource.size() > 0) {

        }
    }

    @Override
    public int getCount() {
        // Example: three items with addQuizCell gives 4 rows, and a null list with addQuizCell
        // gives 1 row.
        int result = 0;
        if(dataSource != null) {
            result = dataSource.size();
        }
        if(addQuizCell) result++;
        return result;
    }

    @Override
    public Object getItem(int position) {
        // The quiz row's position equals the data size, so it falls to the null branch.
        if(dataSource != null && position < dataSource.size()) {
            return dataSource.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A reused convertView may still hold another position's image, tint and icon state,
            // which the branches below overwrite.
            convertView = inflater.inflate(R.layout.listview_cell, null);
        }
        StructureItem structureItem = null;
        // A position at or past the data size leaves structureItem null, which selects the quiz
        // row branch.
        if(dataSource != null && position < dataSource.size()) {
            structureItem = dataSource.get(position);
        }

        ImageView thumbImage = convertView
                .findViewById(R.id.thumb);
        NetworkImageView thumbNet = convertView
                .findViewById(R.id.thumbNet);
        TextView nameText = convertView.findViewById(R.id.nameTv);
        if (structureItem != null) {
            // A stored file is preferred over the network so thumbnails still show offline.
            File localThumbFile = DbUtils.getLocalFileFromUrl(structureItem.thumbUrl);
            if (localThumbFile != null) {
                thumbNet.setVisibility(View.GONE);
                Drawable d = Drawable.createFromPath(localThumbFile.toString());
                thumbImage.setImageDrawable(d);
                // Removes the white tint a recycled quiz row puts on this same image view.
                thumbImage.clearColorFilter();
                thumbImage.setVisibility(View.VISIBLE);
            } else if (NetworkManager.checkInternet(convertView.getContext())) {
                thumbImage.setVisibility(View.GONE);
                thumbNet.setImageUrl(structureItem.thumbUrl, NetworkManager.getImageLoader());
                thumbNet.setVisibility(View.VISIBLE);
            } else {
                // Offline with no local file, the network view is hidden and the plain image view
                // is emptied of what a recycled row last put in it.
                thumbNet.setVisibility(View.GONE);
                thumbImage.setImageDrawable(null);
            }

            nameText.setText(structureItem.name);

            final LinearLayout questionIconContainer = convertView.findViewById(R.id.questionIconContainer);

            if(structureItem instanceof Art) {
                Art art = (Art) structureItem;
                if(art.question != null) {
                    ImageView questionIcon = convertView.findViewById(R.id.questionIcon);
                    // Correct answers are checked first, so an id saved in both lists shows green;
                    // one in neither shows blue.
                    if(QuizzUtils.isAnswerIdSavedInCorrectAnswersIds(art.question.questionId)) {
                        questionIcon.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.green));
                    } else if(QuizzUtils.isAnswerIdSavedInWrongAnswersIds(art.question.questionId)) {
                        questionIcon.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.red));
                    } else {
                        questionIcon.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.question_blue));
                    }
                    questionIconContainer.setVisibility(View.VISIBLE);


                    // With the quiz disabled the icon still shows, but at 20% opacity.
                    if(DbUtils.isQuizzDisabled()) {
                        questionIconContainer.setAlpha(0.2f);
                    } else {
                        questionIconContainer.setAlpha(1.0f);
                    }
                } else {
                    questionIconContainer.setVisibility(View.GONE);
                }

            } else {
                questionIconContainer.setVisibility(View.GONE);
            }
        } else {
            // Quiz cell: shows a local question icon tinted white and the quiz label, and never
            // uses the network image nor a question icon.
            convertView.findViewById(R.id.questionIconContainer).setVisibility(View.GONE);
            thumbImage.setVisibility(View.VISIBLE);
            thumbNet.setVisibility(View.GONE);
            thumbImage.setImageResource(R.mipmap.question);
            thumbImage.setColorFilter(ContextCompat.getColor(convertView.getContext(), R.color.white));
            nameText.setText(convertView.getContext().getResources().getString(R.string.quizz));
        }
        return convertView;
    }
}
