package br.gov.branotor.certificacao.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in do servidor de assinatura, que distribui o jar do client
 * (certificacao-digital-client-&lt;versão&gt;.jar). Serve os arquivos de uma pasta
 * pelo caminho da requisição, também quando chamado como proxy HTTP (URL
 * absoluta na linha da requisição). Arquivo ausente: 500 com texto em cp1252.
 * 
 * Uso: ServidorAssinatura &lt;porta&gt; &lt;pasta&gt;
 */
public class ServidorAssinatura {

	public static void main(String[] args) throws IOException {
		iniciar(Integer.parseInt(args[0]), new File(args[1]));
	}

	/**
	 * Inicia o servidor em 127.0.0.1; porta 0 escolhe uma porta livre.
	 */
	public static HttpServer iniciar(int porta, final File pasta) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange troca) throws IOException {
				String caminho = troca.getRequestURI().getPath();
				File arquivo = new File(pasta, caminho);
				byte[] corpo;
				if (arquivo.isFile()) {
					corpo = Files.readAllBytes(arquivo.toPath());
					troca.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + arquivo.getName());
					troca.sendResponseHeaders(200, corpo.length);
				} else {
					corpo = ("Versão não encontrada no servidor: " + caminho).getBytes("cp1252");
					troca.getResponseHeaders().set("Content-Type", "text/plain; charset=windows-1252");
					troca.sendResponseHeaders(500, corpo.length);
				}
				OutputStream saida = troca.getResponseBody();
				saida.write(corpo);
				saida.close();
			}
		});
		servidor.start();
		return servidor;
	}
}
