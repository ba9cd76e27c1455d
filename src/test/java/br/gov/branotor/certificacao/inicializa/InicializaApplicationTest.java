/*
 * Runs the inicializa program end to end in its own JVM, launched by Navegador, while a local
 * ServidorAssinatura serves client jars from a temporary folder. Each test packs a jar from the
 * compiled test classes into the served folder or the working folder, sends an INICIAR_SIGNA
 * message, and checks the replies, the client's stderr line, the saved jar and the exit code. Each
 * executar call overwrites respostas, erros and codigoSaida, so assertions must follow the run
 * they check.
 */
package br.gov.branotor.certificacao.inicializa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import br.gov.branotor.certificacao.stubs.ServidorAssinatura;

/**
 * Testes do programa como o navegador o inicia: um processo próprio, com
 * target/classes e as dependências, sem as classes de teste, de modo que a
 * classe Application só venha do jar baixado ou encontrado.
 */
public class InicializaApplicationTest {

	/**
	 * Reply expected before a download; %s takes the version that is actually fetched, which can
	 * differ from the one in the message.
	 */
	private static final String BAIXANDO = "{\"atualizar\":true,\"message\":\"Baixando versão %s do Signa para realizar assinatura digital.\"}";
	/**
	 * Line the packed Application prints to stderr, built from the processo, cpf and idsDocumentos
	 * fields that mensagem always sends.
	 */
	private static final String LINHA_CLIENT = "Application.init: processo=123/2026, cpf=11122233344, idsDocumentos=7,8";
	/**
	 * Absolute because the jar tool and the Navegador process are not started in this directory.
	 */
	private static final String CLASSES_TESTE = new File("target/test-classes").getAbsolutePath();

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private File servidos;
	private HttpServer servidor;
	private String respostas;
	private String erros;
	private int codigoSaida;

	@Before
	public void iniciarServidor() throws Exception {
		servidos = pasta.newFolder("servidos");
		// Port 0 picks a free port; url and the proxy port read it back from the server address.
		servidor = ServidorAssinatura.iniciar(0, servidos);
	}

	@After
	public void pararServidor() {
		servidor.stop(0);
	}

	@Test
	public void baixaSalvaEIniciaOClientDaVersaoDoServidorRest() throws Exception {
		empacotarClient(servir("certificacao-digital-web/2.3.00"), "2.3.00", true);
		File trabalho = pasta.newFolder();
		executar(trabalho, mensagem(url("certificacao-digital-web/2.3.00"), null));
		// Navegador prints each reply followed by a newline, so one reply yields exactly one
		// trailing newline.
		assertEquals(String.format(BAIXANDO, "2.3.00") + "\n", respostas);
		assertTrue(new File(trabalho, "certificacao-digital-client-2.3.00.jar").isFile());
		assertTrue(erros, erros.contains(LINHA_CLIENT));
		assertEquals(0, codigoSaida);
	}

	@Test
	public void iniciaOClientJaInstaladoSemBaixarERecriaOLog() throws Exception {
		File trabalho = pasta.newFolder();
		empacotarClient(trabalho, "2.3.00", true);
		File log = new File(trabalho, "logInicializaApplication.txt");
		// Pre-existing content lets the test show that the log is rewritten, not appended to.
		Files.write(log.toPath(), "linha antiga\r\n".getBytes());
		executar(trabalho, mensagem(url("certificacao-digital-web/2.3.00"), null));
		assertEquals("{\"atualizar\":true,\"message\":\"Versão 2.3.00 do Signa já instalada na máquina.\"}\n", respostas);
		assertTrue(erros, erros.contains(LINHA_CLIENT));
		String linhasDoLog = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertFalse(linhasDoLog.contains("linha antiga"));
	}

	@Test
	public void versaoInformadaVemDoEnderecoDeProducaoPeloProxy() throws Exception {
		empacotarClient(servir("certificacao-digital-web/2.4.00"), "2.4.00", true);
		File trabalho = pasta.newFolder();
		// The jar is served only under certificacao-digital-web/2.4.00, so this passes only if the
		// request is built from the version field and reaches the local server as an HTTP proxy,
		// not the outro-servidor host.
		executar(trabalho, mensagem(url("outro-servidor/2.3.00"), "2.4.00"));
		assertEquals(String.format(BAIXANDO, "2.4.00") + "\n", respostas);
		assertTrue(new File(trabalho, "certificacao-digital-client-2.4.00.jar").isFile());
		assertTrue(erros, erros.contains(LINHA_CLIENT));
	}

	@Test
	public void versao220BaixaEIniciaA230() throws Exception {
		empacotarClient(servir("certificacao-digital-web/2.3.00"), "2.3.00", true);
		File trabalho = pasta.newFolder();
		// The message names 2.2.00, yet the expected download and the saved jar are 2.3.00.
		executar(trabalho, mensagem(url("certificacao-digital-web/2.2.00"), null));
		assertEquals(String.format(BAIXANDO, "2.3.00") + "\n", respostas);
		assertTrue(new File(trabalho, "certificacao-digital-client-2.3.00.jar").isFile());
		assertTrue(erros, erros.contains(LINHA_CLIENT));

		trabalho = pasta.newFolder();
		// With version 2.2.00 given explicitly and another host, the 2.3.00 jar is still expected;
		// the replies serve as the failure message.
		executar(trabalho, mensagem(url("outro-servidor/2.2.00"), "2.2.00"));
		assertTrue(respostas, new File(trabalho, "certificacao-digital-client-2.3.00.jar").isFile());
	}

	@Test
	public void errosChegamAoNavegadorENenhumClientInicia() throws Exception {
		// Nothing is served for 9.9.99, so the server answers 500 with its text, and that text
		// must appear in the error reply after the download notice.
		executar(pasta.newFolder(), mensagem(url("certificacao-digital-web/9.9.99"), null));
		assertEquals(String.format(BAIXANDO, "9.9.99") + "\n{\"erro\":true,\"message\":\"Versão não encontrada no servidor: "
				+ "/certificacao-digital-web/9.9.99/signa/certificacao-digital-client-9.9.99.jar\"}\n", respostas);
		assertFalse(erros, erros.contains("Application.init"));

		// Without the application package the jar holds only the stubs classes, so loading
		// Application must fail with the class-not-found reply.
		empacotarClient(servir("certificacao-digital-web/2.5.00"), "2.5.00", false);
		executar(pasta.newFolder(), mensagem(url("certificacao-digital-web/2.5.00"), null));
		assertEquals(String.format(BAIXANDO, "2.5.00") + "\n{\"erro\":true,\"message\":"
				+ "\"Problemas de classe não encontrada ao tentar instanciar a classe application.\"}\n", respostas);
		assertFalse(erros, erros.contains("Application.init"));
	}

	@Test(timeout = 30000)
	public void mensagemDeOutroTipoOuQueNaoEJsonTerminaSemResposta() throws Exception {
		// The timeout stops the test if the program waits for more input instead of ending without
		// a reply.
		for (String mensagem : new String[] { "{\"type\":\"OUTRO\"}", "não é JSON" }) {
			executar(pasta.newFolder(), mensagem);
			assertEquals("", respostas);
			assertEquals(0, codigoSaida);
		}
	}

	@Test
	public void tamanhoDoQuadroVoltaIgual() {
		InicializaApplication app = new InicializaApplication();
		// 300 needs two bytes and 70000 needs three, so the round trip covers more than the lowest
		// byte.
		for (int tamanho : new int[] { 300, 70000 }) {
			assertEquals(tamanho, app.getInt(app.getBytes(tamanho)));
		}
	}

	private String url(String caminho) {
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/" + caminho;
	}

	private String mensagem(String servidorRest, String versao) {
		return "{\"type\":\"INICIAR_SIGNA\",\"servidorRest\":\"" + servidorRest + "\""
				+ (versao == null ? "" : ",\"version\":\"" + versao + "\"")
				+ ",\"processo\":\"123/2026\",\"cpf\":\"11122233344\",\"idsDocumentos\":\"7,8\"}";
	}

	private File servir(String caminho) {
		File signa = new File(servidos, caminho + "/signa");
		signa.mkdirs();
		return signa;
	}

	/** Empacota o stand-in do client, ou, sem ele, outra classe qualquer. */
	private void empacotarClient(File destino, String versao, boolean comApplication) throws Exception {
		// Passing a package directory to jar -C includes every class under it.
		String pacote = "br/gov/branotor/certificacao/" + (comApplication ? "application" : "stubs");
		File jar = new File(destino, "certificacao-digital-client-" + versao + ".jar");
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/jar", "cf", jar.getPath(), "-C", CLASSES_TESTE, pacote)
				.inheritIO().start().waitFor());
	}

	/** Executa o programa pelo stand-in do navegador, na pasta de trabalho. */
	private void executar(File trabalho, String mensagem) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		List<String> classpath = new ArrayList<String>();
		// Entries are made absolute because the child runs with trabalho as its working directory,
		// where relative paths would break.
		for (String entrada : System.getProperty("java.class.path").split(File.pathSeparator)) {
			if (!entrada.contains("test-classes")) {
				classpath.add(new File(entrada).getAbsolutePath());
			}
		}
		File saida = pasta.newFile();
		File saidaDeErro = pasta.newFile();
		// Navegador uses only the test classes; the remaining arguments are the program's command,
		// whose proxy properties send every HTTP request to the local server.
		Process navegador = new ProcessBuilder(java, "-cp", CLASSES_TESTE, "br.gov.branotor.certificacao.stubs.Navegador", mensagem,
				java, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + servidor.getAddress().getPort(),
				"-cp", String.join(File.pathSeparator, classpath), InicializaApplication.class.getName())
				.directory(trabalho).redirectOutput(saida).redirectError(saidaDeErro).start();
		// Navegador exits with the program's own exit code.
		codigoSaida = navegador.waitFor();
		respostas = new String(Files.readAllBytes(saida.toPath()), StandardCharsets.UTF_8);
		erros = new String(Files.readAllBytes(saidaDeErro.toPath()), StandardCharsets.UTF_8);
	}
}
