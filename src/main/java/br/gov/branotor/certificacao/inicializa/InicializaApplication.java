/*
 * Reads length-prefixed UTF-8 JSON messages from standard input on an RxJava io thread and handles
 * them on a computation thread. For a message of type INICIAR_SIGNA it maps the JSON to
 * Parametros, resolves the client version and download URL into static fields, and downloads the
 * client jar unless a matching file is already in the working directory. It then loads that jar in
 * a new class loader and calls its init method with the parameters. Replies go to standard output
 * with the same 4-byte little-endian framing, and the main thread exits once the shared interrompe
 * flag is set.
 */
package br.gov.branotor.certificacao.inicializa;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class InicializaApplication {

	/**
	 * Set on the computation thread, either after onNext finishes or on a stream error, and polled
	 * by main; the AtomicBoolean makes that write visible across the two threads.
	 */
	private final AtomicBoolean interrompe;

	/**
	 * The static fields below are filled in a fixed order: preencherVersaoUtilizadaNoServico, then
	 * preencherUrlParaBaixarVersaoUtilizadaNoServico (which may rewrite versaoUtilizada), then the
	 * download.
	 */
	private static InicializaApplication app;
	private static Parametros parametros;
	private static String versaoUtilizada = "";
	private static String urlParaBaixarVersaoNova = "";
	/**
	 * Written by baixarVersao and read by main right after it returns, to know where to save the
	 * jar.
	 */
	private String nomeDoArquivoBaixado;
	private static String urlInicialDoClient = "";
	/**
	 * Base of the download URL when the parameters carry an explicit version.
	 */
	private final static String ENDERECO_SIGNA_PRODUCAO = "http://servidor-assinatura.example/certificacao-digital-web/";

	/**
	 * Arquivo com os logs de execução do componente Signa, recriado a cada
	 * inicialização.
	 */
	private File fileLog = new File("logInicializaApplication.txt");

	public InicializaApplication() {
		this.interrompe = new AtomicBoolean(false);
	}

	public static void main(String[] args) throws Exception {
		app = new InicializaApplication();
		app.iniciarArquivoDeLog();
		ConnectableObservable<String> obs = app.getObservable();
		obs.observeOn(Schedulers.computation()).subscribe(new Observer<String>() {
			@Override
			public void onCompleted() {}

			@Override
			public void onError(Throwable throwable) {
				app.interrompe.set(true);
			}

			@Override
			public void onNext(String mensagem) {
				app.log("Inicializando");
				JSONObject objetoJson = new JSONObject(mensagem);
				try {
					// Other message types do nothing here, but the finally block still sets
					// interrompe, so the first message of any type ends the process.
					if (objetoJson.getString("type").equals("INICIAR_SIGNA")) {
						try {
							app.log("Entrou no iniciar signa");
							// A mapping failure surfaces as IllegalArgumentException, which is
							// caught below and sent back as an error reply.
							parametros = app.converterJsonParaObjeto(mensagem);
							app.log("Converteu parametros:" + parametros.getVersion());
							// Seta informação da versão do signa.
							app.preencherVersaoUtilizadaNoServico();
							app.log("Versao do signa que o usuario está usando:" + versaoUtilizada);
							// Seta a URL para carregar a versão que o usuário está trabalhando.
							app.preencherUrlParaBaixarVersaoUtilizadaNoServico();

							boolean versaoJaBaixada = app.verificarSeVersaoUtilizadaJaFoiBaixada();
							File fileDoJarApplication = null;
							app.log("Versao ja foi baixada:"+versaoJaBaixada);
							if (!versaoJaBaixada) {
								app.log("URL que o componente vai baixar a versão " + versaoUtilizada + ":"+urlParaBaixarVersaoNova);
								byte[] novaVersaoEmByteArray = app.baixarVersao(urlParaBaixarVersaoNova, versaoUtilizada);
								// Relative names resolve against user.dir, the same directory that
								// verificarSeVersaoUtilizadaJaFoiBaixada scans.
								fileDoJarApplication = new File(app.nomeDoArquivoBaixado);
								app.log("Salvando arquivo em " + fileDoJarApplication.getAbsolutePath());
								salvarArquivo(new ByteArrayInputStream(novaVersaoEmByteArray), fileDoJarApplication);
								app.log("Arquivo salvo");
							} else {
								app.alterarMensagemStatus("Versão "+versaoUtilizada + " do Signa já instalada na máquina.");
								fileDoJarApplication = new File("certificacao-digital-client-" + versaoUtilizada + ".jar");
								app.log("Lendo de: " + fileDoJarApplication.getAbsolutePath());
							}
							app.log("Application ta disponível no endereço:" + fileDoJarApplication.getAbsolutePath());
							app.inicializarApplication(fileDoJarApplication);
						} catch (Exception e) {
							app.log("Exception" + e.getMessage());
							// Error reply shape is {"erro":true,"message":"..."}; JSONObject.quote
							// escapes the text so it stays valid JSON.
							String erro = "{\"erro\":true,\"message\":" + JSONObject.quote(e.getMessage()) + "}";
							app.sendMessage(erro);
						}
					}
				} catch (IOException e) {
					app.log("Erro de IO:" + e.getMessage());
					e.printStackTrace();
				} finally {
					app.interrompe.set(true);
				}
			}
		});

		// The subscriber is attached before connect, and publish starts the stdin loop only now,
		// so no message is lost.
		obs.connect();
		while (!app.interrompe.get()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Needed because the io thread stays blocked reading standard input and would keep the JVM
		// alive.
		System.exit(0);
	}

	/**
	 * Método para converter parametros Json para Objeto Parametro
	 * 
	 * @param json
	 * @return Parametro
	 */
	public Parametros converterJsonParaObjeto(String json) {
		// Every Jackson failure is logged and then replaced by the one IllegalArgumentException at
		// the end.
		try {
			ObjectMapper mapper = new ObjectMapper();
			return mapper.readValue(json, Parametros.class);
		} catch (JsonParseException e) {
			log(e.getMessage());
		} catch (JsonMappingException e) {
			log(e.getMessage());
		} catch (IOException e) {
			log(e.getMessage());
		}
		
		throw new IllegalArgumentException("Problemas ao converter os parâmetros do Signa.");
	}

	/**
	 * Seta informação da versão do signa.
	 * 
	 * Se a versão dos parâmetros for nula ou vazia, pega a versão do final
	 * da URL do servidor rest.
	 */
	private void preencherVersaoUtilizadaNoServico() {
		if (parametros == null || parametros.getVersion() == null || parametros.getVersion().equals("")) {
			versaoUtilizada = parametros
					.getServidorRest()
					.substring(parametros.getServidorRest().lastIndexOf("/")+1);
		} else {
			versaoUtilizada = parametros.getVersion();
		}
	}

	protected boolean verificarSeVersaoUtilizadaJaFoiBaixada() {
		app.log("Versao utilizada:"+versaoUtilizada);
		String patternNomeArquivo = "certificacao-digital-client-";
		String diretorioAtual = System.getProperty("user.dir");
		app.log("Acessando diretorio: "+diretorioAtual);
		String versaoInstalada = getVersaoAppInstalada(diretorioAtual, patternNomeArquivo);
		app.log("Versao instalada: " + versaoInstalada);

		// Exact string match against the version parsed from the first matching file name.
		if (versaoInstalada != null && versaoInstalada.equals(versaoUtilizada)) {
			app.log("Versão está instalada.");
			return true;
		}
		app.log("Versao não está instalada.");
		return false;
	}

	/**
	 * Seta informação da URL do signa.
	 */
	protected void preencherUrlParaBaixarVersaoUtilizadaNoServico() {
		// Ao baixar a versao 2.2.00 será baixada a 2.3.00.
		if (versaoUtilizada.equals("2.2.00")) {
			versaoUtilizada = "2.3.00";
			// Arrumo o nome da versão na URL.
			urlInicialDoClient = parametros.getServidorRest().replace("2.2.00", "2.3.00");
		} else {
			urlInicialDoClient = parametros.getServidorRest();
		}
		
		// For version "2.3.00" this is "/signa/certificacao-digital-client-2.3.00.jar". Without a
		// version in the parameters it is appended to servidorRest; otherwise it goes after
		// ENDERECO_SIGNA_PRODUCAO plus the version.
		String urlEnderecoClient = "/signa/certificacao-digital-client-" + versaoUtilizada + ".jar";
		if (parametros == null || parametros.getVersion() == null || parametros.getVersion().equals("")) {
			urlParaBaixarVersaoNova = urlInicialDoClient  + urlEnderecoClient;
		} else {
			urlParaBaixarVersaoNova = ENDERECO_SIGNA_PRODUCAO + versaoUtilizada + urlEnderecoClient;
		}
	}

	private byte[] baixarVersao(String endereco, String versao) throws Exception {
		alterarMensagemStatus("Baixando versão " + versao + " do Signa para realizar assinatura digital.");
		log("Baixando versão: "+versao);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		URL url = new URL(endereco);
		URLConnection openConnection = url.openConnection();
		int responseCode = ((HttpURLConnection) openConnection).getResponseCode();
		// Only status 500 is treated as failure here; its error body is decoded as cp1252 and
		// becomes the exception message sent to the caller.
		if (responseCode == 500) {
			log("Erro ao conectar.");
			byte[] resp = inputStreamParaByteArrayJava(((HttpURLConnection) openConnection).getErrorStream());
			throw new Exception(new String(resp, "cp1252"));
		}
		
		String header = openConnection.getHeaderField("Content-Disposition");
		String nomeInformado = null;
		if (header != null && header.indexOf("=") != -1) {
			// Keeps the text after the first '=' and drops everything up to the last '/' or '\',
			// e.g. "attachment; filename=a/b.jar" gives "b.jar". Empty, "." and ".." fall back to
			// the default jar name.
			nomeInformado = header.split("=")[1];
			nomeInformado = nomeInformado.substring(Math.max(nomeInformado.lastIndexOf('/'), nomeInformado.lastIndexOf('\\')) + 1);
		}
		if (nomeInformado != null && !nomeInformado.isEmpty() && !nomeInformado.equals(".") && !nomeInformado.equals("..")) {
			nomeDoArquivoBaixado = nomeInformado;
		} else {
			nomeDoArquivoBaixado = new File("certificacao-digital-client-" + versao + ".jar").getName();
		}
		log("Nome do arquivo baixado:" + nomeDoArquivoBaixado);
		InputStream in = new BufferedInputStream(openConnection.getInputStream());

		try {
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(false);
			con.connect();

			byte[] buf = new byte[4096];
			int n = 0;
			// Reads the body to end of stream from the first connection.
			while (-1 != (n = in.read(buf))) {
				out.write(buf, 0, n);
			}
			byte[] response = out.toByteArray();
			if (response.length != 0) {
				app.log("Sucesso ao baixar o arquivo");
				app.log("Tamanho:" + response.length);
				return response;
			} else {
				log("Arquivo baixado do signa está corrompido.");
				// This exception is caught by the catch below, so callers only ever see the
				// generic download message.
				throw new Exception("Arquivo baixado do signa está corrompido.");
			}
		} catch (Exception ex) {
			log("Erro ao baixar arquivo client" + ex.getMessage() + "-" + ex.getLocalizedMessage() + "-" + ex.getCause());
			throw new Exception("Erro ao baixar arquivo Signa para execução da assinatura.");
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Método para recuperar a versão da aplicação que está no diretório do
	 * usuário.
	 * 
	 * @param diretorioAtual
	 * @param patternNomeArquivo
	 */
	private static String getVersaoAppInstalada(String diretorioAtual, final String patternNomeArquivo) {
		File file = new File(diretorioAtual);
		// listFiles returns null when the path is not a readable directory, which is handled as
		// "not installed".
		File[] arquivos = file.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(patternNomeArquivo);
			}
		});

		if (arquivos == null || arquivos.length == 0) {
			return null;
		} else {
			// With several matching files only the first one listFiles returns counts, and that
			// order is not defined. "certificacao-digital-client-2.3.00.jar" yields "2.3.00"; the
			// split argument is a regex.
			String versaoInstalada = arquivos[0].getName().substring(patternNomeArquivo.length());
			return versaoInstalada.split(".jar")[0];
		}
	}

	private void inicializarApplication(File jarApplication) throws Exception {
		try {
			URL url = jarApplication.toURI().toURL();
			
			// The parent loader is the one that loaded Parametros, so the jar's init(Parametros)
			// resolves to this same class and getMethod can find it.
			URLClassLoader loader = new URLClassLoader(new URL[] { url }, Parametros.class.getClassLoader());
			Constructor cs = loader.loadClass("br.gov.branotor.certificacao.application.Application").getConstructor();
			Object application = cs.newInstance();
			Method metodoInit = application.getClass().getMethod("init", Parametros.class);
			// init runs on the computation thread, and the process exits once it returns and
			// interrompe is set.
			metodoInit.invoke(application, parametros);
		} catch (MalformedURLException e) {
			log("MalformedURLException:" + e.getMessage());
			throw new Exception("Problemas para conectar serviço do Signa - Centro de Dados.");
		} catch (NoSuchMethodException e) {
			log("NoSuchMethodException:" + e.getMessage());
			throw new Exception("Problemas para instanciar metodo da classe application.");
		} catch (SecurityException e) {
			log("SecurityException:" + e.getMessage());
			throw new Exception("Problemas de segurança ao instanciar a classe application.");
		} catch (ClassNotFoundException e) {
			log("ClassNotFoundException:" + e.getMessage());
			throw new Exception("Problemas de classe não encontrada ao tentar instanciar a classe application.");
		} catch (IllegalAccessException e) {
			log("IllegalAccessException:" + e.getMessage());
			throw new Exception("Problemas de acesso ao instanciar a classe application.");
		} catch (IllegalArgumentException e) {
			log("IllegalArgumentException:" + e.getMessage());
			throw new Exception("Problemas de argumento ao chamar o metodo init da classe application.");
		} catch (InvocationTargetException e) {
			log("InvocationTargetException:" + e.getMessage());
			throw new Exception("Problemas ao chamar o metodo init da classe application.");
		} catch (InstantiationException e) {
			log("InstantiationException:" + e.getMessage());
			throw new Exception("Problemas ao instanciar a classe application.");
		}

	}

	private ConnectableObservable<String> getObservable() {
		ConnectableObservable<String> observable = Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				subscriber.onStart();
				// Loops until a read fails. At end of input, read leaves the 4-byte header zero,
				// readMessage throws, and onError sets interrompe.
				while (true) {
					try {
						app.log("sending message");
						String mensagem = readMessage(System.in);
						app.log("on next");
						subscriber.onNext(mensagem);
					} catch (Exception e) {
						subscriber.onError(e);
						subscriber.onCompleted();
						break;
					}
				}
			}
		}).subscribeOn(Schedulers.io()).publish();
		return observable;
	}

	private String readMessage(InputStream in) throws IOException {
		// Frame is a 4-byte little-endian length followed by that many UTF-8 bytes; a zero length
		// ends the stream.
		byte[] b = new byte[4];
		in.read(b);
		int size = getInt(b);
		if (size == 0)
			throw new InterruptedIOException("Blocked communication");
		b = new byte[size];
		new DataInputStream(in).readFully(b);
		return new String(b, "UTF-8");
	}

	public int getInt(byte[] bytes) {
		// Masks undo sign extension of each byte, e.g. {0x10,0x01,0,0} gives 0x0110 = 272.
		return (bytes[3] << 24) & 0xff000000 | (bytes[2] << 16) & 0x00ff0000 | (bytes[1] << 8) & 0x0000ff00
				| (bytes[0] << 0) & 0x000000ff;
	}

	public byte[] getBytes(int length) {
		byte[] bytes = new byte[4];
		// Inverse of getInt: 300 gives {0x2C,0x01,0,0}.
		bytes[0] = (byte) (length & 0xFF);
		bytes[1] = (byte) ((length >> 8) & 0xFF);
		bytes[2] = (byte) ((length >> 16) & 0xFF);
		bytes[3] = (byte) ((length >> 24) & 0xFF);
		return bytes;
	}

	private void iniciarArquivoDeLog() {
		try {
			// Deleting first makes each run start with an empty log, since log only appends.
			if (fileLog.exists()) {
				fileLog.delete();
			}
			fileLog.createNewFile();
		} catch (Exception e) {
			log("ERROR ==> Method (log)" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Método que salva um arquivo através de um InputStream.
	 * 
	 * @param 	is
	 *            InputStream retornada da conexão HTTP.
	 * @param 	arquivo
	 *            Arquivo que será salvo.
	 */
	public static void salvarArquivo(InputStream is, File arquivo) throws Exception {
		FileOutputStream outArquivo = new FileOutputStream(arquivo);
		try {
			// Buffers the whole stream in memory and overwrites any existing file of that name.
			outArquivo.write(inputStreamParaByteArrayJava(is));
		} finally {
			outArquivo.close();
		}
	}

	/**
	 * Método para converter inputStream em ByteArray
	 * 
	 * @param inputStream
	 */
	public static byte[] inputStreamParaByteArrayJava(InputStream inputStream) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read = 0;
		byte[] bytes = new byte[4096];
		// Reads until end of stream; the caller keeps ownership and closing of inputStream.
		while ((read = inputStream.read(bytes)) != -1) {
			baos.write(bytes, 0, read);
		}
		return baos.toByteArray();
	}

	private void log(String message) {
		try {
			// Opened in append mode and closed on every call, so each line is on disk before the
			// next step.
			FileWriter fileWriter = new FileWriter(fileLog.getAbsoluteFile(), true);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
			// A fresh SimpleDateFormat per call means no formatter is shared between the io and
			// computation threads that both log.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			Date date = new Date();
			bufferedWriter.write(dateFormat.format(date) +": "+ message +"\r\n");
			bufferedWriter.close();
		} catch (Exception e) {
			// Failures go to stderr, since the log file itself is what failed.
			System.err.println("ERROR ==> Method (log)" + e.getMessage());
			e.printStackTrace();
		}
	}

	private void sendMessage(String message) throws IOException {
		// Tabs and line breaks are removed before encoding so the length prefix matches the bytes
		// written. It counts UTF-8 bytes, not characters: "ação" is 4 characters but 6 bytes.
		byte[] mensagemSemQuebraLinha = message.replaceAll("[\t\n\r]", "").getBytes("UTF-8");
		System.out.write(getBytes(mensagemSemQuebraLinha.length));
		System.out.write(mensagemSemQuebraLinha);
		// Flushing sends the frame to the reader immediately instead of leaving it in the buffer.
		System.out.flush();
	}

	private void alterarMensagemStatus(String mensagem) {
		// Status reply shape is {"atualizar":true,"message":"..."}; a failed send is only logged,
		// so the download or launch still goes on.
		String json = "{\"atualizar\":true,\"message\":" + JSONObject.quote(mensagem) + "}";
		try {
			sendMessage(json);
		} catch (IOException e) {
			log(e.getMessage());
		}
	}
}
