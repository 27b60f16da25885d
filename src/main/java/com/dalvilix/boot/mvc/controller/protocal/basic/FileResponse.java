/*
 * Describes a file sent back from a controller: its data as an InputStream, a name, a MIME type,
 * an optional length and whether to show it inline. Factory methods build it from a File, a stream
 * or a byte array, and the processor recognises this type and streams the data straight to the
 * servlet response instead of serializing it. Name and MIME type fill each other in: setting a
 * name fills a missing MIME type from the JVM's default FileTypeMap, and setFile fills both from
 * the file's name. The processor closes the stream after sending, so the data can be sent only
 * once.
 */
package com.dalvilix.boot.mvc.controller.protocal.basic;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.activation.FileTypeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

/**
 * Controller下载或文件返回类
 */
public class FileResponse extends ServerResponse {

    private static final Logger logger = LoggerFactory.getLogger(FileResponse.class);

    /**
     * 是否在浏览器上显示。
     * 默认false，如果是设定为true，则会告诉浏览器不要下载文件，而是尝试在浏览器上面显示文件，
     * 但如果浏览器不支持文件显示，那么文件内容会变成下载文件
     */
    private boolean showInBrowser = false;

    private String fileName;

    /**
     * Null means unknown, and setFile fills it from the file's length.
     */
    private Long dataLength;

    private String mimeType;

    private InputStream dataInputStream;

    /**
     * Order matters: the MIME type is set before the name so setFileName does not replace it, and
     * setFile runs last so it fills only values still null. A null mimeType is thus filled from
     * fileName, or else from the file's own name.
     */
    public static FileResponse create(File file, String fileName, String mimeType) throws FileNotFoundException {
        FileResponse f = new FileResponse();
        f.setMimeType(mimeType);
        f.setFileName(fileName);
        f.setFile(file);
        return f;
    }

    public static FileResponse create(File file, String fileName) throws FileNotFoundException {
        return create(file, fileName, getMimeType(fileName));
    }

    public static FileResponse create(File file) throws FileNotFoundException {
        return create(file, file.getName());
    }

    public static FileResponse create(InputStream input, String fileName) {
        return create(input, fileName, null);
    }

    public static FileResponse create(InputStream input, String fileName, String mimeType) {
        FileResponse f = new FileResponse();
        f.setInputStream(input);
        f.setMimeType(mimeType);
        f.setFileName(fileName);
        return f;
    }

    public static FileResponse create(byte[] data, String fileName) {
        return create(data, fileName, null);
    }

    /**
     * No dataLength is set here, so Content-Length is left out unless setDataLength is called.
     */
    public static FileResponse create(byte[] data, String fileName, String mimeType) {
        FileResponse f = new FileResponse();
        f.setBytes(data);
        f.setMimeType(mimeType);
        f.setFileName(fileName);
        return f;
    }

    /**
     * Protected, so instances come from the factories or from subclasses.
     */
    protected FileResponse() { }

    public boolean isShowInBrowser() {
        return showInBrowser;
    }

    public FileResponse setShowInBrowser(boolean showInBrowser) {
        this.showInBrowser = showInBrowser;
        return this;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    /**
     * Fills mimeType only while it is still null, so renaming later does not refresh a type
     * derived from an earlier name.
     */
    public FileResponse setFileName(@Nullable String fileName) {
        this.fileName = fileName;
        if (mimeType == null) {
            mimeType = getMimeType(fileName);
        }

        return this;
    }

    public FileResponse setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Opens the file right away, so FileNotFoundException is raised here rather than at send time.
     * An explicitly set name or type is kept, while dataLength is always overwritten with
     * file.length().
     */
    public FileResponse setFile(File file) throws FileNotFoundException {
        if (file == null) {
            throw new NullPointerException("file 不能为null");
        }

        dataInputStream = new FileInputStream(file);

        String name = file.getName();
        if (fileName == null) {
            fileName = name;
        }
        if (mimeType == null) {
            mimeType = getMimeType(name);
        }

        dataLength = file.length();

        return this;
    }

    public FileResponse setInputStream(InputStream inputStream) {
        if (inputStream == null) {
            throw new NullPointerException("inputStream 不能为null");
        }

        dataInputStream = inputStream;
        return this;
    }

    /**
     * The array is wrapped, not copied, so changing it before sending changes the output.
     */
    public FileResponse setBytes(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data 不能为null");
        }

        dataInputStream = new ByteArrayInputStream(data);

        return this;
    }

    public FileResponse setDataLength(@Nullable Long dataLength) {
        // Null, zero and negative values are ignored and keep the previous value, e.g.
        // setDataLength(0L) after setFile leaves the file's length.
        if (dataLength != null && dataLength > 0) {
            this.dataLength = dataLength;
        }
        return this;
    }

    @Nullable
    public Long getDataLength() {
        return dataLength;
    }

    /**
     * Package-private, so only code in this package, such as the processor, reads the stream.
     */
    InputStream getDataInputStream() {
        return dataInputStream;
    }

    /**
     * Routes the generic data slot into the stream fields instead of storing it. File, InputStream
     * and byte[] are used directly, and any other object becomes the bytes of its toString() in
     * the platform default charset. Null is logged and ignored, and a missing file is logged and
     * leaves the previous stream in place.
     */
    @Override
    public void setData(Object data) {
        if (data == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("通过setData(Object)方法传入了null值。只是不应该发送的情况。请检查代码最好在调用出就控制好null问题！");
            }
            return;
        }

        if (data instanceof File) {
            try {
                setFile((File) data);
            }
            catch (FileNotFoundException e) {
                if (logger.isErrorEnabled()) {
                    logger.error("找不到文件：" + ((File) data).getName(), e);
                }
            }
            return;
        }

        if (data instanceof InputStream) {
            setInputStream((InputStream) data);
            return;
        }

        if (data.getClass() == byte[].class) {
            setBytes((byte[]) data);
            return;
        }

        setBytes(data.toString().getBytes());
    }

    public static String getMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Looks up by the name's extension, and names the map does not know come back as
        // application/octet-stream.
        return FileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
    }

}
