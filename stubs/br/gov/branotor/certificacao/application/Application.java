package br.gov.branotor.certificacao.application;

import br.gov.branotor.certificacao.inicializa.Parametros;

/**
 * Stand-in do client de assinatura que o servidor distribui em
 * certificacao-digital-client-&lt;versão&gt;.jar. Só informa, na saída de erro,
 * os parâmetros recebidos: a saída padrão é o canal do navegador.
 */
public class Application {

	public void init(Parametros parametros) {
		System.err.println("Application.init: processo=" + parametros.getProcesso() + ", cpf=" + parametros.getCpf()
				+ ", idsDocumentos=" + parametros.getIdsDocumentos());
	}
}
