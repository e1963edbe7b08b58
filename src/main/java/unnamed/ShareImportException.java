package unnamed;

// 分享导入失败；消息即提示给用户的文字
public final class ShareImportException extends RuntimeException {
    public ShareImportException(String message) {
        super(message);
    }

    public ShareImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
