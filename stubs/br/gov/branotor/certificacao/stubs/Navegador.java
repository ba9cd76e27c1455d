package br.gov.branotor.certificacao.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.util.Arrays;

/**
 * Stand-in do navegador (extensão de native messaging): inicia o comando do
 * programa, escreve uma mensagem (4 bytes little-endian com o tamanho e o JSON
 * em UTF-8), mantém a entrada do programa aberta até que ele termine e imprime
 * cada resposta recebida numa linha. Sai com o código de saída do programa.
 * 
 * Uso: Navegador &lt;mensagem-json&gt; &lt;comando&gt; [argumentos...]
 */
public class Navegador {

	public static void main(String[] args) throws Exception {
		Process programa = new ProcessBuilder(Arrays.asList(args).subList(1, args.length))
				.redirectError(Redirect.INHERIT).start();
		byte[] mensagem = args[0].getBytes("UTF-8");
		int tamanho = mensagem.length;
		OutputStream entrada = programa.getOutputStream();
		entrada.write(new byte[] { (byte) tamanho, (byte) (tamanho >> 8), (byte) (tamanho >> 16), (byte) (tamanho >> 24) });
		entrada.write(mensagem);
		entrada.flush();

		PrintStream saida = new PrintStream(System.out, true, "UTF-8");
		DataInputStream respostas = new DataInputStream(programa.getInputStream());
		byte[] prefixo = new byte[4];
		try {
			while (true) {
				respostas.readFully(prefixo);
				byte[] resposta = new byte[(prefixo[0] & 0xff) | (prefixo[1] & 0xff) << 8 | (prefixo[2] & 0xff) << 16 | (prefixo[3] & 0xff) << 24];
				respostas.readFully(resposta);
				saida.println(new String(resposta, "UTF-8"));
			}
		} catch (EOFException fim) {
			// O programa fechou a saída.
		}
		System.exit(programa.waitFor());
	}
}
