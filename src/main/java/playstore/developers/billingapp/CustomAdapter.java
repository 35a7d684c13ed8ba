/*
 * Shows a bill as rows of serial number, product, quantity and price, held in three parallel
 * string lists that the caller also owns. A long press on a row opens a confirmation dialog.
 * Deleting removes that index from all three lists, refreshes the list, recomputes the total in
 * the caller's TextView and saves the lists through TinyDB.
 */
package playstore.developers.billingapp;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.MyViewHolder> {


    Context context;
    /**
     * Index i of each list describes the same row, so all three must stay the same length; the row
     * count is taken from ProductList alone.
     */
    ArrayList<String> ProductList, QtyList, PriceList;
    TextView tvTotalAmount;

    /**
     * The lists are kept by reference, not copied, so deletions here change the caller's lists
     * too.
     */
    public CustomAdapter(Context c, ArrayList<String> pl, ArrayList<String> ql, ArrayList<String> prl, TextView tAmt) {
        context = c;
        ProductList = pl;
        QtyList = ql;
        PriceList = prl;
        tvTotalAmount = tAmt;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate( R.layout.rawlayout, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return ProductList.size();
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // The serial number is shown 1-based, so position 0 appears as 1.
        holder.tvSlNo.setText(String.valueOf(position + 1));
        holder.tvProduct.setText(ProductList.get(position));
        holder.tvQty.setText(QtyList.get(position));
        holder.tvPrice.setText(PriceList.get(position));

        // The listener captures the position from bind time; notifyDataSetChanged after a delete
        // rebinds every row, so each listener gets its new index.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
                builder1.setTitle("Delete Item:");
                builder1.setMessage(ProductList.get(position) + "        " + QtyList.get(position) + "        " + PriceList.get(position));
                builder1.setCancelable(false);

                builder1.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Removing the same index from all three lists keeps them aligned.
                        ProductList.remove(position);
                        QtyList.remove(position);
                        PriceList.remove(position);

                        notifyDataSetChanged();


                        // The total is summed again from the remaining prices, so prices "10" and
                        // "2.5" give 12.5 and an empty list gives 0.0. A price that isn't a number
                        // makes parseFloat throw.
                        float total = 0;
                        for (int i = 0; i < PriceList.size(); i++) {
                            total = total + Float.parseFloat(PriceList.get(i));
                        }
                        tvTotalAmount.setText(String.valueOf(total));

                        // The updated lists are passed to TinyDB under three keys, one per list.
                        TinyDB tinydb = new TinyDB(context);
                        tinydb.putListString("ProductList", ProductList);
                        tinydb.putListString("QtyList", QtyList);
                        tinydb.putListString("PriceList", PriceList);

                        dialog.cancel();
                    }
                });
                builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder1.create();
                alert.show();

                // Returning false reports the long click as not consumed.
                return false;
            }
        });

    }

    /**
     * Looks up the four text views once per inflated row so binding can reuse them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView tvSlNo,tvProduct, tvQty, tvPrice;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvSlNo = itemView.findViewById(R.id.tvSlNo);
            tvProduct = itemView.findViewById(R.id.tvProduct);
            tvQty = itemView.findViewById(R.id.tvQty);
            tvPrice = itemView.findViewById(R.id.tvPrice);
        }
    }


}
