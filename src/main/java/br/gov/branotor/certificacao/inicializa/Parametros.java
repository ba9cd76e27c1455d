/*
 * Holds the start parameters that Jackson maps from the JSON start message. The launcher passes
 * this object unchanged to the downloaded client's init method.
 */
package br.gov.branotor.certificacao.inicializa;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Classe que receberá o os parametros de inicialização da assinatura. 
 */
public class Parametros {
	
	@JsonIgnore
	private String type;
	private String sessionId;
	private String java;
	private String processo;
	private String servidorRest;
	private String cpf;
	private String urlBase;
	private String idsDocumentos;
	/**
	 * When null or empty, the version is taken from the end of servidorRest and the jar is
	 * downloaded from servidorRest. Otherwise the fixed production address is used.
	 */
	private String version;
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getJava() {
		return java;
	}
	public void setJava(String java) {
		this.java = java;
	}
	public String getProcesso() {
		return processo;
	}
	public void setProcesso(String processo) {
		this.processo = processo;
	}
	public String getServidorRest() {
		return servidorRest;
	}
	public void setServidorRest(String servidorRest) {
		this.servidorRest = servidorRest;
	}
	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getUrlBase() {
		return urlBase;
	}
	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}
	public String getIdsDocumentos() {
		return idsDocumentos;
	}
	public void setIdsDocumentos(String idsDocumentos) {
		this.idsDocumentos = idsDocumentos;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
}
