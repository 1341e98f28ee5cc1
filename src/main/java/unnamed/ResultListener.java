/*
 * Callback interface that hands a single Issue to its implementer.
 */
package unnamed;

public interface ResultListener
{
  void onResult(Issue issue);
}
