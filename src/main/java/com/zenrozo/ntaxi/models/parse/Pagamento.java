/*
 * Maps a Parse "Pagamento" record for one ride: getters and setters read and write named fields,
 * and setFields writes the ride data (company, ride ids, description, pickup point, passenger) in
 * one call. Value, driver, card, coupon, payment form and user are set separately. Cupom holds a
 * pointer back to a Pagamento through its own pagamento field.
 */
package com.zenrozo.ntaxi.models.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("Pagamento")
public class Pagamento extends ParseObject {

	/**
	 * Read through getParseObject and a cast, while taxista and passageiro use getParseUser; all
	 * give null when the field is absent.
	 */
	public ParseUser getUser() {
		return (ParseUser) getParseObject("user");
	}

	public void setUser(ParseUser user) {
		this.put("user", user);
	}

	public void setFields(ParseObject empresa, long idCorrida, String idCorridaUp, String descricao, double lat, double lng, ParseUser passageiro){
		setEmpresa(empresa);
		setIdCorrida(idCorrida);
		setIdCorridaUp(idCorridaUp);
		setDescricao(descricao);
		// ParseGeoPoint rejects a latitude outside -90..90 or a longitude outside -180..180, so
		// bad coordinates throw here after the earlier fields are already written.
		setOrigem(new ParseGeoPoint(lat, lng));
		setPassageiro(passageiro);
	}
	
	public void setOrigem(ParseGeoPoint origem) {
		this.put("origem", origem);
	}
	
	public ParseGeoPoint getOrigem() {
		return getParseGeoPoint("origem");
	}
	
	public void setEmpresa(ParseObject empresa) {
		this.put("empresa", empresa);
	}
	
	public void setValor(double valor){
		this.put("valor", valor);
	}
	
	public double getValor(){
		return getDouble("valor");
	}

	public ParseUser getTaxista() {
		return getParseUser("taxista");
	}

	public void setTaxista(ParseUser taxista) {
		this.put("taxista", taxista);
	}

	public ParseUser getPassageiro() {
		return getParseUser("passageiro");
	}

	public void setPassageiro(ParseUser passageiro) {
		this.put("passageiro", passageiro);
	}

	public ParseObject getEmpresa() {
		return getParseObject("empresa");
	}
	
	public void setCartao(ParseObject cartao){
		this.put("cartao", cartao);
	}

	public ParseObject getCartao(){
		return getParseObject("cartao");
	}
	
	public String getDescricao() {
		return getString("descricao");
	}

	public void setDescricao(String descricao) {
		this.put("descricao", descricao);
	}

	/**
	 * An absent idCorrida reads as 0.
	 */
	public long getIdCorrida() {
		return getLong("idCorrida");
	}

	public void setIdCorrida(long idCorrida) {
		this.put("idCorrida", idCorrida);
	}

	public String getIdCorridaUp() {
		return getString("idCorridaUp");
	}

	public void setIdCorridaUp(String idCorridaUp) {
		this.put("idCorridaUp", idCorridaUp);
	}
	
	public void setCupom(Cupom cupom){
		put("cupom", cupom);
	}
	
	public Cupom getCupom(){
		return (Cupom) getParseObject("cupom");
	}
	
	public void setFormaPagamento(FormaPagamento formaPagamento){
		put("formaPagamento", formaPagamento);
	}
	
	public FormaPagamento getFormaPagamento(){
		return (FormaPagamento) getParseObject("formaPagamento");
	}
}
