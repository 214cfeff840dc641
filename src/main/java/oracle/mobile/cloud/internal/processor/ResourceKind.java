package oracle.mobile.cloud.internal.processor;

/**
 * The kinds of resource a request can target.
 */
public final class ResourceKind
{
  public static final int ResourceKindUnknown = 0;
  public static final int ResourceKindObject = 1;
  public static final int ResourceKindCollection = 2;
  public static final int ResourceKindFile = 3;

  private ResourceKind()
  {
  }
}
