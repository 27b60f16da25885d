/*
 * Response that streams file content instead of a JSON body. The data comes from a File, an
 * InputStream or a byte array, each turned into one InputStream that BasicProtocalControllerAOP
 * copies to the servlet response. The object also holds a display-or-download flag, a file name,
 * an optional length and a MIME type. When no type has been set, setFileName and setFile guess one
 * from the name through the default javax.activation FileTypeMap. An explicit type set before the
 * name is kept, and one set after the name replaces the guess.
 */
package com.dalvilix.base.controller.protocal.basic;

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
 * 文件返回值。 使用{@link #setData(Object)}时，File类型将以文件流读取
 */
public class FileResponse extends ServerResponse {

	
	private static final Logger logger = LoggerFactory.getLogger(FileResponse.class);
	
	/** 是否用于展示，如果用于展示，设置为true */
	private boolean showInBrowser = false;
	
	private String fileName;

	private Long dataLength;

	private String mimeType;

	private InputStream dataInputStream;

	public static FileResponse create(File file, String fileName, String mimeType) throws FileNotFoundException {

		FileResponse f = new FileResponse();

		f.setMimeType(mimeType);
		f.setFileName(fileName);

		// Runs after the name is set, so setFile keeps the caller's name and type and fills only
		// the ones still null; it also records file.length() as the data length.
		f.setFile(file);

		return f;
	}

	public static FileResponse create(File file, String fileName) throws FileNotFoundException {
		// The type is guessed from the supplied name, not the file's own: a file stored as
		// data.bin but sent as report.pdf is typed by report.pdf.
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

		// Stream and byte-array variants leave dataLength null, so no Content-Length header is
		// sent unless setDataLength is called.
		f.setInputStream(input);
		f.setMimeType(mimeType);
		f.setFileName(fileName);

		return f;
	}

	public static FileResponse create(byte[] data, String fileName) {
		return create(data, fileName, null);
	}

	public static FileResponse create(byte[] data, String fileName, String mimeType) {

		FileResponse f = new FileResponse();

		f.setBytes(data);
		f.setMimeType(mimeType);
		f.setFileName(fileName);

		return f;
	}


	protected FileResponse() {
	}
	
	
	/**
	 * 文件是否用于展示，即不以文件流的形式下载
	 */
	public boolean isShowInBrowser() {
		return showInBrowser;
	}
	
	/**
	 * 
	 * @param showInBrowser 文件是否以展示形式返回
	 */
	public FileResponse setShowInBrowser(boolean showInBrowser) {
		this.showInBrowser = showInBrowser;
		return this;
	}

	/**
	 * 下载文件名称。
	 */
	@Nullable
	public String getFileName() {
		return fileName;
	}

	/**
	 * 设置下载时显示的文件名
	 */
	public FileResponse setFileName(@Nullable String fileName) {
		this.fileName = fileName;
		// Fills only a missing type; a null name gives a null type, and the AOP then falls back to
		// its defaults.
		if (mimeType == null) {
			mimeType = getMimeType(fileName);
		}
		return this;
	}

	/**
	 * 设置返回文件的 mime type
	 */
	public FileResponse setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * 
	 * 采用File方式，从硬盘里读文件
	 */
	public FileResponse setFile(File file) throws FileNotFoundException {

		if (file == null) {
			throw new NullPointerException("file 不能为null");
		}

		// The file is opened at once, so a missing file throws FileNotFoundException here rather
		// than when the response is written; the AOP closes the stream after copying.
		this.dataInputStream = new FileInputStream(file);

		String name = file.getName();

		if (this.fileName == null) {
			this.fileName = name;
		}

		if (this.mimeType == null) {
			this.mimeType = getMimeType(name);
		}

		this.dataLength = file.length();

		return this;
	}

	/**
	 * 采用输入流方式
	 */
	public FileResponse setInputStream(InputStream inputStream) {

		if (inputStream == null) {
			throw new NullPointerException("inputStream 不能为null");
		}

		this.dataInputStream = inputStream;

		return this;
	}

	/**
	 * 采用字节数组方式
	 */
	public FileResponse setBytes(byte[] data) {

		if (data == null) {
			throw new NullPointerException("data 不能为null");
		}

		this.dataInputStream = new ByteArrayInputStream(data);

		return this;
	}

	/**
	 * 指定数据的长度，只接受大于0的值
	 *
	 * @param dataLength
	 */
	public FileResponse setDataLength(@Nullable Long dataLength) {
		// Zero, negative and null lengths are ignored and any earlier value, such as one set by
		// setFile, is kept.
		if (dataLength != null && dataLength > 0) {
			this.dataLength = dataLength;
		}
		return this;
	}

	/**
	 * 文件的数据长度，其值可以为null
	 */
	@Nullable
	public Long getDataLength() {
		return dataLength;
	}

	InputStream getDataInputStream() {
		return dataInputStream;
	}

	
	/**
	 * 通过setData方式赋值时，File类型将以文件流读取<br>
	 * 其他参见{@link ServerResponse#setData(Object)}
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
			} catch (FileNotFoundException e) {
				if (logger.isErrorEnabled()) {
					logger.error("找不到文件："+((File)data).getName(), e);
				}
			}
			
		} else if (data instanceof InputStream) {
			
			setInputStream((InputStream) data);
			
		} else if (data.getClass() == byte[].class) {
			
			setBytes((byte[]) data);
			
		} else {
			
			// Any other object is sent as the bytes of its toString() in the platform default
			// charset.
			setBytes(data.toString().getBytes());
			
		}
		
	}
	
	
	public static String getMimeType(String fileName) {

		if (fileName == null) {
			return null;
		}

		return FileTypeMap.getDefaultFileTypeMap().getContentType(fileName);
	}

}
