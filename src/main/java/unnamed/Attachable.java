package unnamed;

/** Binds its views once its ViewHost has them (after setContentView or onViewCreated). */
public interface Attachable {
    void bindViews(ViewHost host);
}
