package app.callbacks;

public interface ItemClickListener {
    void onItemClick(int position);
}
