package shz.core;

/**
 * <h1>运行时异常</h1>
 * <p>包装受检异常, 调用方无需声明throws
 * */
public class PRException extends RuntimeException {
    /**
     * Built only through of. The cause is kept, so callers can unwrap it with getCause.
     */
    private PRException(Throwable cause){super(cause);}

    /**
     * 包装异常
     * @param cause 原因
     * */
    public static PRException of(Throwable cause){
        return new PRException(cause);
    }
}
