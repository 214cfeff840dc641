package oracle.mobile.cloud.internal.processor;

/**
 * An abstract definition of a processor. To be extended by components that execute some tasks.
 */
public abstract class AbstractProcessor
{
  /**
   * Construct a new AbstractProcessor object.
   */
  public AbstractProcessor()
  {
  }

  /**
   * The implementation of execution specific to the implementation of the concrete processor.
   * 
   * @throws Exception
   *         usually defined by the respective implementations of this method.
   */
  public abstract void execute() throws Exception;
}
