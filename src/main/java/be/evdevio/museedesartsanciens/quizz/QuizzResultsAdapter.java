/*
 * Feeds a ListView of quiz results in which ApplicationNode and Folder items are header rows with
 * a score, and every other item is an Art row. getView recomputes each row's background colour
 * from QuizzUtils scores and the saved answer ids, so a notifyDataSetChanged is enough to show new
 * answers. setDataSet swaps the list without notifying.
 */
package be.evdevio.museedesartsanciens.quizz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import be.evdevio.museedesartsanciens.R;
import be.evdevio.museedesartsanciens.models.ApplicationNode;
import be.evdevio.museedesartsanciens.models.Art;
import be.evdevio.museedesartsanciens.models.Folder;
import be.evdevio.museedesartsanciens.models.StructureItem;

import java.util.ArrayList;

public class QuizzResultsAdapter extends BaseAdapter {

    private static String TAG = "QuizzResultsAdapter";

    private ArrayList<StructureItem> dataSet;
    private Context context;
    private LayoutInflater inflater;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;



    QuizzResultsAdapter(Context context, ArrayList<StructureItem> dataSet) {
        this.dataSet = dataSet;
        this.context = context;

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getViewTypeCount() {
        // Must match the two TYPE_ constants, so that ListView only hands getView a recycled view
        // of the same row type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        StructureItem item = dataSet.get(position);

        if (item instanceof ApplicationNode || item instanceof Folder) {
            return TYPE_HEADER;
        }
        else {
            return TYPE_ITEM;
        }
    }


    @Override
    public int getCount() {
        return dataSet.size();
    }

    @Override
    public Object getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;


        int type = getItemViewType(position);


        //inflate proper layout
        int layout = 0;
        if (type == TYPE_HEADER) {
            layout = R.layout.quizz_results_header;
        }
        else {
            layout = R.layout.quizz_results_item;
        }

        // A recycled convertView is reused without checking its layout, which works because
        // ListView recycles views by the type that getItemViewType reports.
        if (convertView == null) {
            view = inflater.inflate(layout, null);
        }
        else {
            view = convertView;
        }

        TextView scoreTV = view.findViewById(R.id.score);

        if (type == TYPE_HEADER) {

            StructureItem folder = (StructureItem) getItem(position);

            //title
            TextView titleTV = view.findViewById(R.id.title);
            titleTV.setText(folder.name);

            //score
            String scoreStr = QuizzUtils.getFolderScore(folder);
            String errorsStr = QuizzUtils.getFolderWrongScore(folder);
            scoreTV.setText(scoreStr);
            scoreTV.setVisibility(View.VISIBLE);

            // Scores are read as "x/y": a full score such as "4/4" turns the header green, a score
            // such as "0/3" with errors "3/3" turns it red, and anything else keeps colorPrimary,
            // including a string without exactly one slash.
            String[] scoreSplit = scoreStr.split("/");
            String[] errorsSplit = errorsStr.split("/");

            int colorRes = R.color.colorPrimary;

            if (scoreSplit.length == 2) {

                if (scoreSplit[0].equals(scoreSplit[1])) {
                    //100%
                    colorRes = R.color.green;
                }
                else {

                    if (errorsSplit.length == 2) {
                        if (errorsSplit[0].equals(errorsSplit[1])) {
                            colorRes = R.color.red;
                        }
                    }

                }
            }

            view.setBackgroundColor(ContextCompat.getColor(this.context, colorRes));

        }
        else {

            scoreTV.setVisibility(View.GONE);

            // Every non-header row is cast to Art, so the data set may hold only ApplicationNode,
            // Folder or Art items.
            Art content = (Art) getItem(position);

            //title
            TextView titleTV = view.findViewById(R.id.title);
            titleTV.setText(content.name);

            int colorRes = R.color.lignt_blue;

            // An Art without a question stays light blue. One with a question turns green if
            // answered correctly and red if answered wrongly, checked in that order, and stays
            // blue if it is still unanswered.
            if (content.question != null) {

                if (QuizzUtils.isAnswerIdSavedInCorrectAnswersIds(content.question.questionId)) {
                    colorRes = R.color.light_green;
                }
                else if (QuizzUtils.isAnswerIdSavedInWrongAnswersIds(content.question.questionId)) {
                    colorRes = R.color.light_red;
                }


            }

            view.setBackgroundColor(ContextCompat.getColor(this.context, colorRes));


        }


        return view;
    }

    /**
     * Does not notify the list; the caller follows with notifyDataSetChanged.
     */
    void setDataSet(ArrayList<StructureItem> dataSet) {
        this.dataSet = dataSet;
    }

}
